#!/bin/sh
# Starts the stand-in update server, then the app under Robolectric pointed at it, and prints what
# the screen shows; the server stops at the end. Usage: sh scripts/start.sh [port]
set -e
cd "$(dirname "$0")/.."
port=${1:-18080}
java stubs/update-server/UpdateServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppLauncher -Dupdate.url="http://127.0.0.1:$port/v1/common/app-update"
