#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar/{main,test}, puts their classes in
# target/classes and target/test-classes, and links the app's resources with theirs through aapt:
# R classes to target/generated-sources/r, compiled resources to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/../target"
res=() packages=()
for scope in main test; do
  classes=$([ "$scope" = main ] && echo classes || echo test-classes)
  mkdir -p "$classes"
  for aar in aar/$scope/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "../$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
      # aapt v1 knows <item type="id" name="x"/> but not its short form <id name="x"/>.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package com.dravario.magnifier3 --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F resources.ap_
