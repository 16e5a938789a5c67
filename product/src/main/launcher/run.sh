#!/usr/bin/env bash
# Starts the program on Equinox; needs $DISPLAY (headless: xvfb-run -a ...).
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
LAUNCHER="$(ls "$DIR"/plugins/org.eclipse.equinox.launcher-*.jar | head -n 1)"
OSGI_JAR="$(ls "$DIR"/plugins/org.eclipse.osgi-*.jar | head -n 1)"
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
exec "$JAVA" ${JAVA_OPTS:-} -jar "$LAUNCHER" \
  -framework "$(basename "$OSGI_JAR")" \
  -install "file:$DIR/" \
  -configuration "file:$DIR/configuration/" \
  -data "${RCP_DATA:-$DIR/data}" \
  -product com.calvetro.csveditor.product \
  -application com.calvetro.csveditor.application \
  -consoleLog -clean -clearPersistedState "$@"
