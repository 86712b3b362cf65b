#!/bin/bash
# links the app's resources with the AARs' (unpacked by androidx/), making R for the app and each library package
set -e
t=target; mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pk=(com.ralvato.logger); as=(); [ -d src/main/assets ] && as=(-A src/main/assets)
for d in androidx/target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${as[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fenletor.printstation
P
