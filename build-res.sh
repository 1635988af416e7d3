#!/bin/bash
# Run by Maven: unpacks the AARs; makes R, the resource apk and Robolectric's test config.
set -e
t=$PWD/target res= pk=
for a in "$t"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -f "$d/res/values/values.xml" ] && sed -i 's#<id #<item type="id" #g; s#</id>#</item>#g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/res.apk" --extra-packages "${pk#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.teltevex.guide\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/res.apk" > "$t/test-classes/com/android/tools/test_config.properties"
