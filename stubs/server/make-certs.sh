#!/usr/bin/env bash
# Makes the key pair and client trust store of the stand-in for the app's results and news servers
# (StandInServer.java, for local runs and tests) with the JDK's keytool.
# Usage: make-certs.sh [OUTPUT_DIR] (default target/standin). Writes (not committed) OUTPUT_DIR/server.p12,
# OUTPUT_DIR/server.crt and OUTPUT_DIR/truststore.p12; password changeit. FORCE=1 remakes them.
set -euo pipefail
dir="${1:-target/standin}"
pass=changeit
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && [ -f "$dir/server.p12" ] && [ "${FORCE:-}" != 1 ] && exit 0
rm -f "$dir/server.p12" "$dir/server.crt" "$dir/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=results-api.example" \
  -ext "SAN=dns:results-api.example,dns:news-api.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt"
keytool -importcert -noprompt -alias standin -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass"
