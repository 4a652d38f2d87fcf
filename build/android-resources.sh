#!/bin/bash
# Unpacks the support library AARs (classes into target/classes, res into target/aar) and builds R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar; mkdir -p target/classes target/generated-sources/r
res=()
for f in $aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coreui:android.support.fragment \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
