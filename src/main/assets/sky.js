function render(d){return `<p>Sun at ${d.sunAlt.toFixed(1)}°</p><p>Moon ${Math.round(d.moonPhase*100)}% through its cycle</p>`}
