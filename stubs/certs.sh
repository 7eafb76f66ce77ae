#!/usr/bin/env bash
# Makes the sites stand-in's certificate (once per output folder), for every name in the hosts
# tables ($SYSTEM_HOSTS and $DOH_HOSTS, by default those in stubs/), and a trust store holding it
# for the app's JVM. $1: the output folder (default target/stubs).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../target/stubs}
mkdir -p "$out"
[ -f "$out/trust.p12" ] && exit 0
names=$(grep -hv '^#' "${SYSTEM_HOSTS:-$here/system-hosts.txt}" "${DOH_HOSTS:-$here/doh-hosts.txt}" | awk 'NF>=2 {print "dns:" $2}' | sort -u | paste -sd, -)
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -dname "CN=checker stand-in" -validity 30 \
  -ext "SAN=$names,ip:127.0.0.1" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias site -keystore "$out/server.p12" -storepass changeit -file "$out/site.pem"
keytool -importcert -noprompt -alias site -file "$out/site.pem" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
