#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor, unpacks the AARs, links all resources with
# aapt (R classes, and target/resources.ap_ for Robolectric), makes the Drive stand-in's key.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
packages=
for aar in target/aar/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know <id name="..."/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $capacitor/assets -I target/android-platform.jar -J target/generated-sources/r \
    -F target/resources.ap_ --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
rm -f target/drive.p12
keytool -genkeypair -keystore target/drive.p12 -storetype PKCS12 -storepass drive-stand-in -alias drive \
    -keyalg RSA -validity 3650 -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com
