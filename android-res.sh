#!/bin/sh
# Usage: sh android-res.sh [framework resources]. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied the AAR dependencies to target/aar (compile and
# runtime scope) and target/aar-test (every scope).
# 1. Unpacks each AAR; its classes.jar (and libs/*.jar) go to target/classes, or to
#    target/test-classes for test-only AARs, since Maven puts no AAR on a class path.
# 2. Compiles src/main/res with the AARs' res/ using aapt (aapt1) against Android's
#    framework-res.apk: R.java for the app and each library package (generated-sources/r,
#    which the POM adds as a source root) and the binary resources target/aapt/resources.ap_,
#    which Robolectric loads through com/android/tools/test_config.properties.
set -eu
FW=${1:-/usr/share/android-framework-res/framework-res.apk}  # an .apk, or a folder with resources.arsc + AndroidManifest.xml
T=target
RES="-S src/main/res"
PKGS=""
unpack() { # $1 = aar file, $2 = folder for its classes
  d="$T/aar-unpacked/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's shorthand <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in "$T"/aar-test/*.aar; do
  if [ -f "$aar" ] && [ ! -f "$T/aar/$(basename "$aar")" ]; then unpack "$aar" "$T/test-classes"; fi
done
mkdir -p "$T/aapt" "$T/generated-sources/r"
set -x
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/aapt/resources.ap_"
# the small APK that the download tests serve
mkdir -p "$T/test-classes"
aapt package -f -M src/test/apk/AndroidManifest.xml -I "$FW" -F "$T/test-classes/sample.apk"
