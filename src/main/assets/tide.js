function render(d){return d.tides.map(t=>`<p>${t.type=="H"?"High":"Low"} ${esc(t.time)}: ${t.level} m</p>`).join("")}
