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
  exec mvn -B -q -Dstyle.color=never test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
    -Dexec.mainClass=com.gallaria.engine.Session -Dexec.classpathScope=test \
    -Drobolectric.usePreinstrumentedJars=false -Dexec.args="${2:-}"
fi
exec mvn -B test "$@"
