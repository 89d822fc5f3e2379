function render(d){return d.quakes.map(q=>`<p>M${q.mag} ${esc(q.place)}<br><small>${new Date(q.time).toLocaleString()}</small></p>`).join("")}
