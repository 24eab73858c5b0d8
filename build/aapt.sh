#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, and generates R with Debian's aapt v1.
set -euo pipefail
T=target
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
first=()
last=()
assets=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 gives the first -S precedence: the old support library goes last.
    case "$name" in
      com.android.support.*) last+=("$d/res") ;;
      *) first+=("$d/res") ;;
    esac
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2 || true)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
res=("${first[@]}" "${last[@]}")
java build/FixRes.java src/main/res "${res[@]}"
sargs=()
for r in "${res[@]}"; do sargs+=(-S "$r"); done
# aapt v1 links against API 29, which lacks usesPermissionFlags; it gets a copy without it.
# Robolectric reads the manifest as written.
sed 's/ android:usesPermissionFlags="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd ':')
aapt package -f -m --auto-add-overlay --no-crunch -M "$T/AndroidManifest.xml" \
  -S src/main/res "${sargs[@]}" -A src/main/assets "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_" \
  | { grep -v 'nothing matches overlay file' || true; }
