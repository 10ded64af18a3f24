#!/bin/sh
# Stops the content stand-in server started by scripts/content-server-start.sh.
cd "$(dirname "$0")/.."
pidfile=target/content-server/server.pid
[ -f "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
if kill "$pid" 2>/dev/null; then
    i=0
    while kill -0 "$pid" 2>/dev/null && [ "$i" -lt 50 ]; do
        i=$((i + 1))
        sleep 0.1
    done
fi
rm -f "$pidfile"
