function render(d){return `<p>${esc(d.status)}</p>`+d.components.map(c=>`<p>${esc(c.name)}: ${esc(c.status)}</p>`).join("")}
