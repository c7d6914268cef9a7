#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes.jar into the class
# directories, their res/ for aapt), then one aapt run writes R and the resource apk.
set -euo pipefail
apk="$1"
out=target/aar/unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res_args=(-S src/main/res)
packages=()
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  for aar in target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$apk" --extra-packages "$extra"
