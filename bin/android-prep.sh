#!/bin/bash
# Unpacks the AAR/apklib dependencies (classes into target/classes, sources and res beside them), runs Debian's aapt
# for R.java and the resource apk, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target; L=$T/android-libs
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $L/*.aar $L/*.apklib; do
  [ -e "$f" ] || continue
  d=${f%.*}; [ "$f" -nt "$d" ] || continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && { unzip -qo "$j" -d $T/classes -x "META-INF/*" || [ $? = 11 ]; }; done
  touch "$d"
done
rm -rf $L/pulltorefresh; ln -s "$(cd $L && ls -d *pulltorefresh*library | grep -v '\.apklib' | head -1)" $L/pulltorefresh
SLIDER=$(ls -d $L/*slider*library | head -1)
aapt package -f -m --auto-add-overlay --extra-packages com.handmark.pulltorefresh.library:com.daimajia.slider.library \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $L/pulltorefresh/res -S "$SLIDER/res" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
rm -f $T/generated-sources/r/com/talbevik/Manifest.java   # the project's own Manifest.java stays the only one
P=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$P/src/main/AndroidManifest.xml" "$P/$T/resources.ap_" "$P/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
