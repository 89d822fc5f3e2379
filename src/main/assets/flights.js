function render(d){
  var n=256<<d.zoom,at=(la,lo)=>[(lo+180)/360*n,(1-Math.log(Math.tan(Math.PI/4+la*Math.PI/360))/Math.PI)/2*n],c=at(d.lat,d.lon),
    x=Math.floor(c[0]/256)-1,y=Math.floor(c[1]/256)-1,h='<div style="position:relative;width:768px;height:768px;overflow:hidden">',
    put=(l,t,s)=>h+=`<span style="position:absolute;left:${l-x*256}px;top:${t-y*256}px">${s}</span>`;
  for(var i=0;i<9;i++)put((x+i%3)*256,(y+(i/3|0))*256,`<img src="/flights/tile/${d.zoom}/${x+i%3}/${y+(i/3|0)}.png">`);
  d.planes.forEach(p=>put(...at(p.lat,p.lon),"✈ "+esc(p.call)));
  return h+"</div>"
}
