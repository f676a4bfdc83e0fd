#!/usr/bin/env bash
# Unpacks the AARs in target/aar (their classes into target/classes) and compiles the manifest,
# resources and assets with aapt into target/app.ap_, with R classes for Capacitor and the AARs.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt1 reads only <item type="id">, not <id>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m -J target/generated-sources/r --auto-add-overlay --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
