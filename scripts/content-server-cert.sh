#!/bin/sh
# Makes the self-signed certificate of the content stand-in server (only when missing):
# target/content-server/keystore.p12 (server key, password changeit), server.pem (the certificate)
# and truststore.jks (password changeit), which the tests trust through -Djavax.net.ssl.trustStore.
set -e
cd "$(dirname "$0")/.."
dir=target/content-server
mkdir -p "$dir"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.jks" ] && exit 0
rm -f "$dir/keystore.p12" "$dir/server.pem" "$dir/truststore.jks"
san=dns:content-host.example,dns:lessons-data.example,dns:content.example,dns:media.example
san=$san,dns:assets.example,dns:static.example,dns:images.example,dns:localhost,ip:127.0.0.1
keytool -genkeypair -alias content-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=content-host.example -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias content-server -keystore "$dir/keystore.p12" -storepass changeit \
    -file "$dir/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias content-server -file "$dir/server.pem" \
    -storetype JKS -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
