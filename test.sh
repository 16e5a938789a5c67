#!/usr/bin/env bash
# Builds the program and runs all its tests inside its workbench under Xvfb, with the database and
# the stand-ins of stubs/ started first.
set -euo pipefail
cd "$(dirname "$0")"
stubs/start-all.sh
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify "$@"
