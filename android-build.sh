#!/bin/bash
# Usage: android-build.sh <target-dir> <framework-res.apk>
#  1. unpacks each AAR copied by the dependency plugin and puts its classes into target/classes
#     (test-only AARs into target/test-classes);
#  2. aapt: merges the app's and the AARs' resources, writes R.java for the app and for every AAR
#     with resources, and the resource apk that Robolectric loads;
#  3. gcc: builds the channel JNI library stand-in into target/native.
set -euo pipefail
T="$1"; FW="$2"; B="$(cd "$(dirname "$0")" && pwd)"
unpack() {  # $1 = dir with *.aar, $2 = unpack root, $3 = class output dir
  mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$3" -x 'META-INF/*'
    done
  done
  return 0
}
unpack "$T/aar-files" "$T/aars" "$T/classes"
unpack "$T/test-aar-files" "$T/test-aars" "$T/test-classes"

S=(-S "$B/src/main/res"); P=()
for d in "$T"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "${d%/}/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$pkg"); fi
done
EXTRA=$(printf "%s\n" "${P[@]}" | sort -u | paste -sd:)
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${S[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/app-resources.ap_"

mkdir -p "$T/native"
JH="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libchannel.so" \
  "$B/stubs/native/channel.c"
