#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources).
# Debian's aapt2 compiles src/main/res, the res/ of every AAR that Maven copied into target/aars and
# the stand-in libraries' res under stubs/res/<package>, links them against Android 10's framework-res.apk
# into target/resources.ap_, and writes R.java for the app and for each library package.
# It also puts each AAR's classes.jar on the class path (unpacked into target/classes) and writes
# com/android/tools/test_config.properties, through which Robolectric finds the manifest, resources and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=target
flat=$T/res-flat
gen=$T/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$flat" "$gen"
mkdir -p "$flat" "$gen" $T/classes $T/test-classes/com/android/tools

links=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    links+=(-R "$flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for dir in stubs/res/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  aapt2 compile --dir "$dir" -o "$flat/stub-$name.zip"
  links+=(-R "$flat/stub-$name.zip")
  packages+=("$name")
done
aapt2 compile --dir src/main/res -o "$flat/app.zip"
links+=(-R "$flat/app.zip")

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I "$framework" \
  --auto-add-overlay "${links[@]}" --java "$gen" --extra-packages "$extra" \
  -A src/main/assets

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.vn.solnotro.vtools
PROPS
