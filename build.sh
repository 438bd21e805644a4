#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric: bash build.sh [maven goals], "test" by default.
# Maven does not unpack aars, so this first unpacks them, merges their classes into target/aars.jar
# and runs Debian's aapt over the app's and the aars' resources (R classes and the resource apk
# that Robolectric loads), then calls Maven with the given goals.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Dprepare initialize
rm -rf target/aar-classes target/aar-files target/generated-sources/r
mkdir -p target/aar-classes target/aar-files target/generated-sources/r target/test-config/com/android/tools
res=()
pkgs=()
for a in target/aars/*.aar; do
  d=target/aar-files/$(basename "$a" .aar)/
  unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/aar-classes; fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
rm -rf target/aar-classes/META-INF
jar cf target/aars.jar -C target/aar-classes .
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.garvidex.matrackgpsspanish
PROPS
mvn -B "${@:-test}"
