#!/usr/bin/env bash
# Starts the app on the device stand-in and carries out a step file: bash run.sh STEPFILE
# (builds first; the stand-in backend starts with it and serves on 127.0.0.1:443, so run as root).
set -uo pipefail
cd "$(dirname "$0")"
[ $# -eq 1 ] && [ -f "$1" ] || { echo "usage: bash run.sh STEPFILE" >&2; exit 2; }
# Robolectric's native resource loader prints "Invalid ID" for literal colours in layouts: harmless
mvn -B -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$(realpath "$1")" 2>&1 \
    | grep -v -e '^Invalid ID 0x00000000\.$' -e 'WARN: Android SDK 3[67] requires Java 21' | sed 's/\x1b\[0m//g'
