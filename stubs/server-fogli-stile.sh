#!/bin/sh
# Server di prova dei fogli di stile: serve la cartella server-fogli-stile (il foglio AssoSoftware
# zippato e quello ministeriale) su http://127.0.0.1:8731/, gli indirizzi di urlXslAssoSoftware e
# urlXslMinisteriale in setup.properties. Usa jwebserver del JDK (18 e seguenti) o, se manca,
# python3 -m http.server. Si ferma con Ctrl+C.
cartella="$(cd "$(dirname "$0")/server-fogli-stile" && pwd)"
porta=8731
if command -v jwebserver >/dev/null 2>&1; then
    exec jwebserver -b 127.0.0.1 -p "$porta" -d "$cartella"
fi
exec python3 -m http.server "$porta" --bind 127.0.0.1 --directory "$cartella"
