function render(d){return `<p>${d.temp} °C</p><p>Weather code ${d.code}</p><p>Wind ${d.wind} km/h</p>`}
