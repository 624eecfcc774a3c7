#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (main AARs into target/classes, test-only ones into target/test-classes), then has Debian's aapt
# make R.java for the app and the libraries and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack_jar() { # jar, destination; unzip exits 11 when a pattern matches nothing
  unzip -qqo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
}

res_args=()
packages=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qqo "$aar" -d "$dir" || [ $? -eq 11 ]
  if [ -f "$T/aars/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar" "$dest"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar" "$dest"; done
  if [ "$dest" = "$T/classes" ] && [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
