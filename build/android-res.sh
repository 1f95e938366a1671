#!/bin/bash
# Runs inside the Maven build (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin:copy-dependencies has copied every AAR to target/aar-files/main/ (compile +
# runtime scope) and target/aar-files/test/ (all scopes); plexus-archiver has no 'aar' unarchiver, so
# unpack-dependencies can't be used.
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. runs Debian's aapt (API 29) over app + library + AAR resources -> R.java for the app package,
#     the library package and every AAR package, plus target/resources.ap_ for Robolectric
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$(cd "$1" && pwd)
JAVA=${2:-java}
T=${3:-$BASE/target}
APP_PKG=com.lanrizo.theorytest.moto
LIB_PKGS=com.lanrizo.hptlibrary
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/merged-assets"

unjar() { # unjar <jar> <destdir>
  unzip -qo "$1" -d "$2"
  rm -f "$2/module-info.class"
}

rm -rf "$T/aars" "$T/test-aars"; mkdir -p "$T/aars" "$T/test-aars"
shopt -s nullglob
for f in "$T"/aar-files/main/*.aar; do unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"; done
for f in "$T"/aar-files/test/*.aar; do
  n=$(basename "$f" .aar); [ -f "$T/aar-files/main/$n.aar" ] || unzip -qo "$f" -d "$T/test-aars/$n"
done

# Make the AARs' resources digestible for aapt 1 / API 29 (see build/AarResPatch.java)
FW_ATTRS="$T/framework-attrs.txt"
"$AAPT" dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$FW_ATTRS"
rm -rf "$T/generated-res"
"$JAVA" "$BASE/build/AarResPatch.java" "$T/aars" "$FW_ATTRS" "$T/generated-res" 29

RES_ARGS=(-S "$BASE/src/main/res" -S "$BASE/src/hptlibrary/res" -S "$T/generated-res")
PKGS=("$LIB_PKGS")
shopt -s nullglob
for d in "$T"/aars/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do unjar "$j" "$T/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
for d in "$T"/test-aars/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/test-classes"
  for j in "$d"/libs/*.jar; do unjar "$j" "$T/test-classes"; done
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/merged-assets/"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$T/merged-assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"


mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
