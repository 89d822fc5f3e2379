function render(d){
  return "<h2>Meetings</h2>"+d.meetings.map(m=>`<p>${esc(m.start)} ${esc(m.title)} <button onclick="post('join/${esc(m.id)}')">Join</button></p>`).join("")+
    "<h2>Contacts</h2>"+d.contacts.slice(0,8).map((c,i)=>`<p>${esc(c.name)} `+["audio","video","chat"].map(k=>`<button onclick="post('call/${i}/${k}')">${k}</button>`).join("")+"</p>").join("")
}
