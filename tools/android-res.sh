#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their
# resources join the app's in one run of Debian's aapt, which writes R and target/resources.ap_.
# Last, it writes the file by which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id name="x"/> shorthand in values files.
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
done
rm -f "$t/classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.jaldanix.Gtracker_Wizard_SDH125
PROPS
