#!/usr/bin/env bash
# Start command: bash run.sh [steps…]
# Builds if needed, then launches MainActivity under Robolectric as a TV does, with the stand-in of
# stubs/ running in the same JVM (src/run/java/com/dalnolor/app/AppLauncher.java).
# Steps: a key name (DPAD_UP/DOWN/LEFT/RIGHT/CENTER, ENTER, BACK, MENU, 0-9, CHANNEL_UP/DOWN,
# MEDIA_PLAY_PAUSE… any KeyEvent.KEYCODE_ name), wait:N (seconds), auth:FILE (SET_AUTH broadcast
# with auth_file=FILE). After the launch and each step: the texts on screen, and target/run/NN-step.png.
set -euo pipefail
cd "$(dirname "$0")"

# mvn offline first (-o); online only when ~/.m2 lacks something
T=${TVGO_TARGET:-target}   # build folder (TVGO_TARGET lets several runs build apart)
mvn_() {
  local log=$T/mvn.log
  mkdir -p "$T"
  if mvn -B -o "$@" 2>&1 | sed -u -e 's/\x1b\[[0-9;]*m//g' -e '/^Intent = .*Matching wrappers/d' | tee "$log"; then return 0; fi
  grep -q "offline mode" "$log" || return 1
  mvn -B "$@"
}

if [ ! -e "$T/.run-built" ] || [ -n "$(find pom.xml src stubs -newer "$T/.run-built" -print -quit)" ]; then
  mvn_ -q -Dtvgo.target="$T" test-compile
  touch "$T/.run-built"
fi
rm -rf "$T/run"
exec 9>>/tmp/tvgo-443.lock
flock 9   # the stand-in binds 127.0.0.1:443: one run or stand-in test at a time
mvn_ -q -Dtvgo.target="$T" surefire:test -Drun.out="$T/run" -Dtest=AppLauncher -DtrimStackTrace=false -Drun.steps="$*"
