#!/bin/sh
# Runs a launcher command (configure, run, stop, list jvm-options) in a JVM of its own. The bundle
# jar runs this script in place of the embedded launcher when
# -Djetbrains.bundle.disable.embedded.launcher.in.jar=true is given.
APP_HOME="$(cd "$(dirname "$0")/.." && pwd)"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" -Dlauncher.app.home="$APP_HOME" -cp "$APP_HOME/launcher/conf:$APP_HOME/lib/*" com.jetbrains.launcher.Launcher "$@"
