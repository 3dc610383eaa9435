#!/usr/bin/env bash
# Android parts of the build; Maven runs it in generate-sources (after the AARs were copied
# to target/aars and target/test-aars in initialize).
#  1. Unpacks each AAR; its classes.jar and libs/*.jar go into target/classes
#     (test-only AARs: target/test-classes), which are on Maven's class paths.
#  2. Writes values/ids.xml and values/public.xml from ResourceIds.java, so that R.id gets
#     exactly the values of ResourceIds.Id.
#  3. Runs aapt: R classes (app and every AAR package) into target/generated-sources/r,
#     compiled resources into target/resources.ap_.
#  4. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail

root="$(cd "$(dirname "$0")/.." && pwd)"
t="$root/target"
pkg=com.ralberia.sqliteprime
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$root/src/main/AndroidManifest.xml"

# unzip exits 11 when no entry matched the patterns: not an error here.
unzip_q() { unzip -qo "$@" || [ $? -eq 11 ]; }

res_dirs=()
packages=()
unpack() { # $1: folder of .aar files, $2: classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d"
    unzip_q "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip_q "$jar" -d "$2"
    done
    if [ "$1" = "$t/aars" ]; then
      [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

# Id definitions and their fixed values, generated from ResourceIds.java (public.xml applies
# from this second -S folder too: checked).
ids_res="$t/generated-res/ids"
rm -rf "$ids_res" && mkdir -p "$ids_res/values"
ids=$(sed -n 's/.*public static final int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1 \2/p' \
  "$root/src/main/java/com/ralberia/sqliteprime/ResourceIds.java")
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r name id; do echo "  <item type=\"id\" name=\"$name\"/>"; done <<< "$ids"
  echo '</resources>'
} > "$ids_res/values/ids.xml"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r name id; do echo "  <public type=\"id\" name=\"$name\" id=\"$id\"/>"; done <<< "$ids"
  echo '</resources>'
} > "$ids_res/values/public.xml"

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" \
  -S "$root/src/main/res" -S "$ids_res" "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
