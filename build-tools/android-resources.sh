#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs Maven copied to target/aar, builds the bundled
# database asset from src/main/db/records.sql, runs Debian's aapt to make R and the resources
# package, and writes the config Robolectric reads to find them.
set -euo pipefail
T="${1:-target}"
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  case "$name" in monitor-*) dest="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# The bundled core database: plain SQL in the source tree, encrypted with the app's key
# (ConnectivityUtil.CIPHER_KEY) as RecordDatabase.copyDatabase expects.
cp -r src/main/assets/. "$T/assets/"
mkdir -p "$T/assets/db"
rm -f "$T/records.sqlite"
sqlite3 "$T/records.sqlite" < src/main/db/records.sql
key=$(sed -n 's/.*CIPHER_KEY = "\([^"]*\)".*/\1/p' src/main/java/app/util/ConnectivityUtil.java)
hexkey=$(printf '%s' "$key" | md5sum | cut -d' ' -f1)
openssl enc -des-ede -K "$hexkey" -in "$T/records.sqlite" -out "$T/assets/db/records.sqlite"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T")/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
