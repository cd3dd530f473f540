#!/usr/bin/env bash
# Makes target/tls/server.p12 (the stand-in backend's key and certificate, for every host name in
# stubs/run/hosts) and target/tls/truststore.p12 (what the app's JVM trusts). keytool comes with the JDK.
set -euo pipefail
D=$1/tls; mkdir -p "$D"; cd "$D"
[ -f truststore.p12 ] && exit 0
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=broadcast.example \
  -ext SAN=dns:broadcast.example,dns:*.broadcast.example,dns:broadcast-dev.example,dns:*.broadcast-dev.example,dns:broadcast-stage.example,dns:*.broadcast-stage.example,dns:api.cloud.lanteza.com \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -rfc -file server.pem
keytool -importcert -noprompt -alias server -file server.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
