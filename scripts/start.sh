#!/bin/sh
# Starts the app as Android would, under Robolectric: the launcher activity from the manifest,
# followed into MainActivity, whose toolbar title, level cards and learn/test choice are printed.
set -e
cd "$(dirname "$0")/.."
sh scripts/content-server-start.sh
trap 'sh scripts/content-server-stop.sh' EXIT
log=target/start.log
mvn -B test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false >"$log" 2>&1 || { cat "$log"; exit 1; }
sed -n '/^MainActivity:/,/learn\/test choice/p' "$log"
