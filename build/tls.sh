#!/usr/bin/env bash
# Build step: the setting that points the app's cloud hosts at this machine for the stand-ins in stubs/.
# Writes target/stubs/hosts (a hosts file for -Djdk.net.hosts.file) and target/stubs/stubs.p12, the stand-ins'
# own certificate for those names (key store of the servers and trust store of the tests' JVM).
set -euo pipefail
t=$(cd "$(dirname "$0")/.." && pwd)/target/stubs
mkdir -p "$t"
hosts="api.example cloud.example nas-cloud.example order-server.example cloud-config.example launcher-pictures.example
  pan.baidu.com openapi.baidu.com api.cloud.189.cn cloud.189.cn gateway.example"
ip=${STUBS_IP:-127.0.0.1}
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "$ip $h"; done; } > "$t/hosts"
if [ ! -f "$t/stubs.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "san=$san" \
    -storetype PKCS12 -keystore "$t/stubs.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
