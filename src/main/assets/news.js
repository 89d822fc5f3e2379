function render(d){return d.items.map(i=>`<p>${esc(i.title)}<br><small>${esc(i.time)}</small></p>`).join("")}
