#!/bin/sh
# Starts the content stand-in server (stubs/content-server, ports 80 and 443, needs root) in the
# background. Pid in target/content-server/server.pid, log in target/content-server/server.log.
# Does nothing when it is already running.
set -e
cd "$(dirname "$0")/.."
dir=target/content-server
sh scripts/content-server-cert.sh
if [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2>/dev/null; then
    exit 0
fi
nohup java stubs/content-server/ContentServer.java stubs/content-server/www "$dir/www" \
    "$dir/keystore.p12" changeit </dev/null >"$dir/server.log" 2>&1 &
pid=$!
echo "$pid" >"$dir/server.pid"
i=0
until curl -s -o /dev/null http://127.0.0.1/; do
    i=$((i + 1))
    if [ "$i" -ge 120 ] || ! kill -0 "$pid" 2>/dev/null; then
        echo "content server did not start, see $dir/server.log" >&2
        kill "$pid" 2>/dev/null || true
        rm -f "$dir/server.pid"
        exit 1
    fi
    sleep 0.5
done
