#!/usr/bin/env bash
# Starts the program on Equinox; needs $DISPLAY (headless: xvfb-run -a ...).
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
LAUNCHER="$(ls "$DIR"/plugins/org.eclipse.equinox.launcher-*.jar | head -n 1)"
OSGI_JAR="$(ls "$DIR"/plugins/org.eclipse.osgi-*.jar | head -n 1)"
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
DATA="${RCP_DATA:-$DIR/data}"; mkdir -p "$DATA"
# The secure storage (sign-in) is kept in the data folder, under a password of its own.
[ -f "$DATA/.secure-storage-password" ] || (umask 077; head -c 24 /dev/urandom | base64 > "$DATA/.secure-storage-password")
exec "$JAVA" ${JAVA_OPTS:-} -jar "$LAUNCHER" \
  -framework "$(basename "$OSGI_JAR")" \
  -install "file:$DIR/" \
  -configuration "file:$DIR/configuration/" \
  -data "$DATA" \
  -eclipse.keyring "$DATA/.secure-storage" -eclipse.password "$DATA/.secure-storage-password" \
  -product com.calvetro.csveditor.product \
  -application com.calvetro.csveditor.application \
  -consoleLog -clean -clearPersistedState "$@"
