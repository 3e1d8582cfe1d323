#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that dependency:copy-dependencies put in target/aars
# (classes into target/classes, res/ folders beside), builds the asset databases from their SQL text,
# runs Debian's aapt to make R and the resource table, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar" "$t/assets"
res_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' >/dev/null
    # this aapt refuses format= on attrs of the android namespace inside declare-styleable
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' "$dir"/res/values/*.xml
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (Robolectric's androidx.test): their classes go to target/test-classes
for aar in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  dir="$t/test-aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar -d "$dir" 2>/dev/null || continue
  unzip -q -o "$dir/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done
# databases that the app restores from its assets, kept as SQL text
cp -r "$base/src/main/assets/." "$t/assets/" 2>/dev/null || true
for sql in "$base"/src/main/sql/*.sql; do
  [ -f "$sql" ] || continue
  db="$t/assets/$(basename "$sql" .sql).db"
  rm -f "$db"
  sqlite3 "$db" < "$sql"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.meldetec.rutando.archiSevilla
PROPS
