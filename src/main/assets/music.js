function render(d){
  return `<img src="/music/art.jpg?t=${Date.now()}" width="300"><p>${esc(d.title)}<br>${esc(d.artist)}${d.playing?" ▶":""}</p>`+
    ["previous","play","next"].map(k=>`<button onclick="post('cmd/${k}')">${k}</button>`).join("")
}
