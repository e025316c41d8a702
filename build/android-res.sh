#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path), runs aapt over the app's, the stand-ins' and the
# libraries' res/ (R classes for the app and every library package, and a resources .ap_), and writes
# com/android/tools/test_config.properties, where Robolectric finds the manifest and resources.
# usage: android-res.sh <basedir> <app-package>
set -euo pipefail
BASE="$1"; PKG="$2"
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. maven-dependency-plugin copied the AARs (its unpack goals know no 'aar' archiver): unzip them,
#    and their classes.jar into the output directory (test-scope AARs into the test one)
for kind in main test; do
  dest="$T/aars/$kind"; out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
  rm -rf "$dest"; mkdir -p "$dest" "$out"
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d="$dest/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$out"
    done
  done
done

# 2. aapt: the app's res first (highest priority), then the stand-ins', then every library's
ARGS=(); PKGS="zui.platform:com.syteza.fmplayer"
for r in "$BASE/src/main/res" "$BASE/stubs/res"; do [ -d "$r" ] && ARGS+=(-S "$r"); done
for d in "$T/aars/main"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ARGS+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS="$BASE/src/main/assets"; [ -d "$ASSETS" ] || { ASSETS="$T/merged-assets"; mkdir -p "$ASSETS"; }
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${ARGS[@]}" -A "$ASSETS" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/${PKG//.//}/Manifest.java"   # the app keeps its own Manifest class

# 3. where Robolectric finds them
C="$T/generated-test-resources/robolectric/com/android/tools"; mkdir -p "$C"
cat > "$C/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
