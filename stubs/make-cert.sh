#!/bin/sh
# Makes the TLS certificate of the AWS stand-in (stubs/server): a self-signed key for 127.0.0.1 in
# <target>/standin.jks, which the tests' and the start's JVM also take as their trust store.
set -e
K="$1/standin.jks"
[ -f "$K" ] && exit 0
mkdir -p "$1"
keytool -genkeypair -keystore "$K" -storepass standin -keypass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=127.0.0.1" -ext san=ip:127.0.0.1 -noprompt
