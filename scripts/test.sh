#!/bin/sh
# Builds the app and runs all its tests under Robolectric, with the content stand-in server running
# for the time of the run. Extra arguments go to Maven (e.g. -Dtest=StartTest).
set -e
cd "$(dirname "$0")/.."
sh scripts/content-server-start.sh
trap 'sh scripts/content-server-stop.sh' EXIT
mvn -B test "$@"
