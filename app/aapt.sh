#!/usr/bin/env bash
# Makes R with Debian's aapt from the app's res/ and each served AAR's res/, and the test_config.properties
# by which Robolectric finds the manifest and the packed resources.
# Arguments: the app's src/main folder, the folder of unpacked AAR resources, the build's target folder.
set -euo pipefail
main=$1 aars=$2 target=$3
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
extra=cn.rongcloud.rce:io.rong.imkit:io.rong.callkit:com.evtania.app.pdf:com.evtania.app.support
res=(-S "$main/res")
for dir in "$aars"/*/; do
  res+=(-S "$dir/res")
  extra+=:$(cat "$dir/package")
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
  --extra-packages "$extra" -A "$main/assets" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.com.scal.portal
PROPS
