#!/usr/bin/env bash
# Builds the server stand-in's app (stubs/server-data/apps/1.json): a minimal APK of the package
# com.selvero.standin, version 1 (1.0.0), linked with Debian's aapt2 from a manifest alone and signed
# with jarsigner (APK signature scheme v1) by a key that keytool makes once. The server stand-in serves it
# as files/standin.apk from OUT_DIR.
# Usage: standin-apk.sh OUT_DIR FRAMEWORK_RES
set -euo pipefail
out=$1 framework=$2
mkdir -p "$out/standin"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.selvero.standin"><application android:label="Stand-in app"/></manifest>' > "$out/standin/AndroidManifest.xml"
aapt2 link -o "$out/standin.apk" -I "$framework" --manifest "$out/standin/AndroidManifest.xml" \
  --version-code 1 --version-name 1.0.0 --min-sdk-version 21 --target-sdk-version 29
[ -f "$out/standin/key.p12" ] || keytool -genkeypair -keystore "$out/standin/key.p12" -storetype PKCS12 -storepass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=com.selvero.standin >/dev/null 2>&1
jarsigner -keystore "$out/standin/key.p12" -storepass standin "$out/standin.apk" standin >/dev/null
