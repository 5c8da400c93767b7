#!/usr/bin/env bash
# Builds the stand-in webcam driver library (libwebcamenum.so) with gcc into the folder given
# (default: target/native of the project). Maven runs it before the tests; .ci/run too.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/native}"
jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libwebcamenum.so" "$here/webcamenum.c"
echo "built $out/libwebcamenum.so"
