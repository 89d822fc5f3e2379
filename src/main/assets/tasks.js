function render(d){return d.tasks.map(t=>`<p>${esc(t.title)} <button onclick="post('done/${esc(t.id)}')">Done</button></p>`).join("")}
