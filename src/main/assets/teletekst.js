function render(d){return "<pre>"+d.lines.map(esc).join("\n")+"</pre>"}
