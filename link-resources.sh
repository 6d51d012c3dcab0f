#!/usr/bin/env bash
# Compiles src/main/res with aapt2 and links it against Debian's framework-res.apk, keeping every id
# at the value that the committed R.java gives; then points Robolectric at the manifest, the assets
# and the linked resources through com/android/tools/test_config.properties, and unpacks the classes
# of the androidx.test AARs that Robolectric needs.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
rm -rf "$out"
mkdir -p "$out" target/test-classes/com/android/tools
awk '/static final class/ { type = $5 }
     /static final int/ { split($5, kv, "="); sub(";", "", kv[2]);
       print "com.daltalio.android:" type "/" kv[1] " = " tolower(kv[2]) }' \
  src/main/java/com/daltalio/android/R.java > "$out/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids "$out/stable-ids.txt" -A src/main/assets -o "$out/resources.ap_" "$out/res.zip"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.daltalio.android
PROPS
for aar in monitor espresso-idling-resource; do
  mkdir -p "target/aar/$aar"
  unzip -o -q "target/aar/$aar.aar" classes.jar -d "target/aar/$aar"
done
