#!/usr/bin/env bash
# Installs the Debian tools the build needs (once per machine), then
#   ./build.sh [mvn args]            builds and runs the tests
#   ./build.sh start [link] < lines  starts the app with the engine stand-in (README)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
if [ "${1:-}" = start ]; then
  # Maven's console writes colour resets even in batch mode: keep the JSON lines clean.
  mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
    -Dexec.mainClass=com.gallaria.engine.Session -Dexec.classpathScope=test \
    -Drobolectric.usePreinstrumentedJars=false -Dexec.args="${2:-}" | sed -u 's/\x1b\[[0-9;]*m//g'
  exit "${PIPESTATUS[0]}"
fi
exec mvn -B test "$@"
