#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class path, and has Debian's aapt make R (app and each AAR package) and the resources apk that
# Robolectric loads.
set -euo pipefail
build="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$build/aars/unpacked"
mkdir -p "$out" "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

unpack() { # aar, classes dir
  local aar="$1" dest="$out/$(basename "$1" .aar)"
  if [ ! -f "$dest/.done" ]; then
    rm -rf "$dest"; mkdir -p "$dest"
    unzip -q -o "$aar" -d "$dest"
    touch "$dest/.done"
  fi
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  return 0
}

res=()
pkgs=()
for aar in "$build"/aars/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$build/classes"
  dest="$out/$(basename "$aar" .aar)"
  [ -d "$dest/res" ] && res+=(-S "$dest/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for aar in "$build"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$build/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$build/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$build/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$build/earthquakestracker.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/earthquakestracker.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.bravotro.android.earthquakestracker
PROPS
