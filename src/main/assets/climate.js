function render(d){
  return `<p>${d.temp} °C, target ${d.target} °C</p>`+[19,20,21,22].map(t=>`<button onclick="post('heat/${t}/120')">${t} °C</button>`).join("")+
    `<button onclick="post('schedule')">Schedule</button>`
}
