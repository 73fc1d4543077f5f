#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into the build output (the tunnel library's GoBackend left out: a
# stand-in in stubs/ takes its place), then links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_, the file Robolectric reads, writing the libraries' R.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
out=$target/aar-unpacked
gen=$target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes"
res=()
pkgs=()
for aar in "$target"/aar/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        skip=()
        unzip -l "$d/classes.jar" | grep -q 'com/wireguard/android/backend/GoBackend' && skip=(-x 'com/wireguard/android/backend/GoBackend*')
        unzip -qo "$d/classes.jar" -d "$target/classes" "${skip[@]}"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt rejects <id name="x"/> in values.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"
# The app's own R is src/main/java/net/dorderel/app/R.java.
rm -f "$gen/net/dorderel/app/R.java"
