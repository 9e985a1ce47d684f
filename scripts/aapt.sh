#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources): aapt.sh <basedir> <build dir>
# Unpacks the AARs listed by dependency:build-classpath, puts their classes into target/classes
# (test-only AARs into target/test-classes), compiles all res/ with aapt v1 into one resources apk,
# generates the libraries' R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
B=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# up to date? (same AARs, res, manifest and scripts as the last run, and the extracted classes still there)
stamp=$( (cat "$T/aar-all.txt"; find "$B/src/main/res" "$MANIFEST" "$B/scripts" "$B/src/main/java/${APP_PKG//.//}/R.java" -type f -print0 | sort -z | xargs -0 md5sum) | md5sum)
if [ "$(cat "$T/aapt/stamp" 2>/dev/null)" = "$stamp" ] && [ -d "$T/classes/androidx" ] && [ -d "$T/generated-sources/aapt" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/aapt/r" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

uz() { local e; e=$(unzip -qq -o "$@" 2>&1) || [ $? -eq 11 ] || { echo "$e" >&2; return 1; }; }  # 11: -x matched nothing
main=$(tr ':' '\n' < "$T/aar-main.txt")
# a copy of the app's res/ with values/public.xml, which pins each resource at its R.java id
cp -r "$B/src/main/res" "$T/aapt/res"
python3 "$B/scripts/public-xml.py" "$B/src/main/java/${APP_PKG//.//}/R.java" "$T/aapt/res"
res_args=(-S "$T/aapt/res") pkgs=()
for aar in $(tr ':' '\n' < "$T/aar-all.txt"); do
  d=$T/aar/$(basename "$aar" .aar)
  uz "$aar" -x 'jni/*' -d "$d"
  if grep -qxF "$aar" <<<"$main"; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && uz "$j" -x 'META-INF/*' -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  bash "$B/scripts/sanitize-res.sh" "$d/res"
  res_args+=(-S "$d/res"); pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vxF "$APP_PKG" | paste -sd:)

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" --extra-packages "$extra" \
  -J "$T/aapt/r" --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"
# sanitize-res.sh dropped android:lStar (API 31) from ColorStateListItem: alias its index to app:lStar for androidx.core
find "$T/aapt/r" -name R.java -print0 | xargs -0r perl -i -pe \
  's{^(\s*)(public static int ColorStateListItem_lStar = (\d+);)}{$1$2 $1public static int ColorStateListItem_android_lStar = $3;}'
# the app's own R.java is committed in src/main/java: keep only the libraries' R classes
rm -f "$T/aapt/r/${APP_PKG//.//}/R.java"
cp -r "$T/aapt/r/." "$T/generated-sources/aapt/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "$stamp" > "$T/aapt/stamp"
