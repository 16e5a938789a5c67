#!/usr/bin/env bash
# Starts the program on the current display (headless: xvfb-run -a ./start.sh), with the database
# and the stand-ins of stubs/ it talks to. Builds it first when it has not been built.
set -euo pipefail
cd "$(dirname "$0")"
[ -x product/target/rcp/run.sh ] || mvn -B -q verify -DskipTests
stubs/start-all.sh
JAVA_OPTS="${JAVA_OPTS:-} $(cat stubs/java-opts)" exec product/target/rcp/run.sh "$@"
