function render(d){return `<p>${esc(d.text)}</p><p><i>${esc(d.reference)}</i></p>`}
