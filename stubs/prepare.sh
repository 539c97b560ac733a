#!/usr/bin/env bash
# Prepares the networks' stand-in: a hosts file that points the networks' names (and this machine's)
# at 127.0.0.1, and the stand-in's certificate for those names, whose keystore is also the trust
# store of the JVM that runs the web application. Usage: prepare.sh DIR
set -e
dir=$1
names="graph.facebook.com www.facebook.com api.twitter.com www.google.com www-opensocial.googleusercontent.com accounts.google.com www.googleapis.com api.linkedin.com"
mkdir -p "$dir"
echo "127.0.0.1 localhost $(hostname) $names" > "$dir/hosts"
if [ ! -f "$dir/networks.p12" ]; then
  keytool -genkeypair -alias networks -keyalg RSA -keysize 2048 -validity 3650 -dname CN=networks \
    -ext "SAN=$(printf 'dns:%s,' $names localhost | sed 's/,$//')" \
    -storetype PKCS12 -keystore "$dir/networks.p12" -storepass changeit -keypass changeit
fi
