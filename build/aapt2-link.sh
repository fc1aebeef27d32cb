#!/usr/bin/env bash
# Links src/main/res and the AARs' res/ with Debian's aapt2 into the resource APK that Robolectric loads,
# giving every resource of the four committed R classes the id they hold (--stable-ids), and writes the
# R classes of the AndroidX packages. No second R is written for the committed packages.
# Each AAR is unpacked first; its classes.jar goes into CLASSES, which is on the compile and test class paths.
# Usage: aapt2-link.sh BASEDIR AAR_DIR RES_OUT R_OUT FRAMEWORK_RES CLASSES
set -euo pipefail
base=$1 aars=$2 out=$3 rjava=$4 framework=$5 classes=$6
pkg=com.selvero.xyxpos.dms
rm -rf "$out" "$rjava"; mkdir -p "$out/flat" "$rjava" "$classes"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done

# stable ids from the committed R classes; a style field stands for the style whose name has '.' for '_'
styles=$(grep -rhoE '<style +name="[^"]+"' "$base/src/main/res" 2>/dev/null | sed -E 's/.*name="([^"]+)"/\1/' || true)
for f in "$base"/src/main/java/com/selvero/xyxpos/{dms,corebase,update,remote/rustdesk}/R.java; do
  awk '/static final class/{t=$5} /public static int [A-Za-z0-9_]+ = [0-9]+;/{sub(";","",$6); if (t!="styleable") print t, $4, $6}' "$f"
done | sort -u | while read -r type name id; do
  if [ "$type" = style ]; then
    for s in $styles; do [ "${s//./_}" = "$name" ] && name=$s && break; done
  fi
  printf '%s:%s/%s = 0x%08x\n' "$pkg" "$type" "$name" "$id"
done > "$out/stable-ids.txt"

overlays=() extra=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
  overlays+=(-R "$out/flat/$name.zip")
done
# the AndroidX packages whose R classes the code or the libraries use
for dir in "$aars"/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  p=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | sed -E 's/package="([^"]+)"/\1/' || true)
  [ -n "$p" ] && extra+=("$p")
done
app=()
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
  app=(-R "$out/flat/app.zip")
fi
extra_arg=()
[ ${#extra[@]} -gt 0 ] && extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
# Debian's framework-res is Android 10's: the one later framework attribute that the AndroidX resources use
# (android:attr/lStar, API 31) comes from a second include that holds it under its framework id.
mkdir -p "$out/fwext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/fwext/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101063f"/></resources>' > "$out/fwext/res/values/attrs.xml"
echo 'android:attr/lStar = 0x0101063f' > "$out/fwext/ids.txt"
aapt2 compile --dir "$out/fwext/res" -o "$out/fwext/res.zip"
aapt2 link -o "$out/fwext/fwext.apk" --manifest "$out/fwext/AndroidManifest.xml" --stable-ids "$out/fwext/ids.txt" "$out/fwext/res.zip"

aapt2 link -o "$out/resources.ap_" -I "$framework" -I "$out/fwext/fwext.apk" --manifest "$base/src/main/AndroidManifest.xml" \
  --stable-ids "$out/stable-ids.txt" --auto-add-overlay --no-version-vectors \
  "${overlays[@]}" "${app[@]}" --java "$rjava" "${extra_arg[@]}"
rm -rf "$rjava/com/selvero"
