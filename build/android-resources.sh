#!/usr/bin/env bash
# Unpacks the AARs for kotlinc and Robolectric, and makes R and the resource apks (app and review
# variant) with Debian's aapt, as BUILD-NOTES describes. Run by Maven in generate-sources.
set -euo pipefail
t=$PWD/target; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/android"; mkdir -p "$t/aar" "$t/android/r" "$t/android/review" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for f in "$t/aars/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=$t/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $kind = main ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done
# Firebase finds its components through this service's meta-data, which Gradle would merge in.
regs=$(grep -ho 'com\.google\.firebase\.components:[A-Za-z0-9_.]*' "$t"/aar/*/AndroidManifest.xml | sort -u |
  sed 's#.*#<meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar"/>#' | tr -d '\n')
service="<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$regs</service>"
sed "s#</application>#$service</application>#" src/main/AndroidManifest.xml > "$t/android/AndroidManifest.xml"
# In the review variant the console is the launcher.
sed -e 's#<category android:name="android.intent.category.LAUNCHER" />##' -e 's#<activity android:name=".CloudflareReviewActivity" android:exported="false" />#<activity android:name=".CloudflareReviewActivity" android:exported="true"><intent-filter><action android:name="android.intent.action.MAIN" /><category android:name="android.intent.category.LAUNCHER" /></intent-filter></activity>#' \
  "$t/android/AndroidManifest.xml" > "$t/android/review/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$t/android/AndroidManifest.xml" -I "$fw" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$t/android/r" -F "$t/android/resources.ap_"
aapt package -f --auto-add-overlay -M "$t/android/review/AndroidManifest.xml" -I "$fw" -S src/main/res "${res[@]}" \
  --rename-manifest-package com.example.localdelivery.cloudflare.review -F "$t/android/resources-review.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$t/android/AndroidManifest.xml" "$t/android/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$t/android/review/AndroidManifest.xml" "$t/android/resources-review.ap_" \
  > "$t/test-classes/com/android/tools/test_config_review.properties"
