#!/usr/bin/env bash
# Build step (called by build/resources.sh during generate-sources): compiles the CMAPICore stand-in
# (stubs/native/cmapicore.c, the JNI library behind net.valnerel.cmapi.CoreIo) into
# target/native/libCMAPICore.so, which the tests load through -Djava.library.path=target/native.
# Plain C with the JDK's JNI headers; no architecture flags, so it builds on x86 and Arm alike.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
out=$base/target/native
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -pthread -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libCMAPICore.so" "$base/stubs/native/cmapicore.c"
