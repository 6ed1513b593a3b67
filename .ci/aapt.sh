#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes) and runs Debian's aapt
# to make R (com.brinotra.tivinet and every library package) and target/resources.ap_.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"; work="$target/aar"
mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes"
res_args=(); pkgs=()
main_list=$(tr ':' '\n' < "$target/aar-main.txt")
for aar in $(tr ':' '\n' < "$target/aar-test.txt"); do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$work/$name"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); fi
  if grep -qxF "$aar" <<<"$main_list"; then out="$target/classes"; else out="$target/test-classes"; fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  rm -rf "$out/META-INF"
  grep -qxF "$aar" <<<"$main_list" || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
