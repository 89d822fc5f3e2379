function render(d){return d.coins.map(c=>`<p>${esc(c.id)}: ${c.price} (${(c.change||0).toFixed(1)}%)</p>`).join("")}
