#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test} (classes into target/classes and
# target/test-classes) and makes R and the binary resource APK with Debian's aapt from src/main/res
# and each library's res/. Called by the pom (phase generate-sources); OUT may name another folder.
set -euo pipefail
OUT=${OUT:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/aar/x" "$OUT/aapt" "$OUT/generated-sources/r"
res_args=() packages=()
unpack() { # aar, classes folder, "res" where its resources count
  local dir="$OUT/aar/x/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  if [ "${3:-}" = res ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in target/aar/main/*.aar; do unpack "$aar" "$OUT/classes" res; done
for aar in target/aar/test/*.aar; do
  [ -f "target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$OUT/test-classes"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -m -J "$OUT/generated-sources/r" --extra-packages "$extra" \
  -F "$OUT/aapt/resources.ap_"
