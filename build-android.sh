#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AAR libraries onto the class paths and has Debian's
# aapt build R (the app's and every library's), target/resources.ap_ and Robolectric's config.
set -e
cd "$(dirname "$0")"
t=target; x=$t/aar/x
rm -rf $x; mkdir -p $x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $kind = main ]; then
      pkgs=${pkgs:+$pkgs:}$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ -d "$d/res" ]; then
        # aapt 10 knows no <id name="x"/>
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ariaria.online\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
