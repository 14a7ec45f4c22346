#!/bin/sh
# Run by Maven in generate-sources, after dependency:copy-dependencies has put every AAR in
# target/aar/<scope>/ (Maven puts no AAR on a class path, and aapt needs their res):
#  1. unpacks each AAR and unzips its classes.jar into target/classes (test-scope AARs such as
#     androidx.test:monitor into target/test-classes);
#  2. runs aapt over the app's res plus every AAR's res, writing R.java for the app and for each
#     library package that has resources, and target/resources.ap_ (binary resources, manifest and
#     assets, which Robolectric loads: src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/classes target/test-classes target/generated-sources/r
res="-S src/main/res" pkgs=""
for aar in target/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case $aar in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -0 mp3 -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I "$FRAMEWORK_RES" --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
