#!/usr/bin/env bash
# Developer tool: compile-checks the given .java files against the build's class path, finding other sources
# on demand (src/main/java, stubs/java, generated R). Needs one `mvn -B -ntp -q generate-sources` first.
# Errors in files you did not name come from the sources they pull in. Usage: build/jc.sh FILE...
base=$(cd "$(dirname "$0")/.." && pwd)
cpf=/tmp/smartpan-cp.txt
[ -s $cpf ] || (cd "$base" && mvn -B -ntp -q dependency:build-classpath -Dmdep.outputFile=$cpf >/dev/null)
cp="$base/target/classes:$(tr ':' '\n' < $cpf | grep -v '\.aar$' | paste -sd:)"
out=$(mktemp -d)
javac -nowarn -XDshould-stop.ifError=FLOW -Xmaxerrs 10000 -proc:none --release 17 -encoding UTF-8 -implicit:none -cp "$cp" \
  -sourcepath "$base/src/main/java:$base/stubs/java:$base/target/generated-sources/r" -d "$out" "$@"
rc=$?; rm -rf "$out"; exit $rc
