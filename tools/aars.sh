#!/usr/bin/env bash
# Build step: unpacks each AAR that Maven copied to <target>/aar-files (classes for the class path),
# then runs Debian's aapt over the app's and the AARs' resources to make R and the resource apk.
# Usage: aars.sh <build dir> <extra R packages, ':'-separated>
set -euo pipefail
target=$1
extra=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# A .kotlin_module written by Kotlin 1.8+ can't be read by the 1.7 compiler: keep only older ones.
too_new() {
  local v
  v=$(od -An -tu1 -j4 -N8 "$1" | tr -s ' ' | awk '{print $4*100+$8}')
  [ "$v" -ge 108 ]
}

res_args=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -d "$dir/jvm-classes" ]; then
    rm -rf "$dir"
    mkdir -p "$dir/jvm-classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dir/jvm-classes"
    done
    for m in "$dir"/jvm-classes/META-INF/*.kotlin_module; do
      [ -f "$m" ] && too_new "$m" && rm -f "$m"
    done
  fi
  case "$name" in com.android.support.*|android.arch.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    extra="$extra:$pkg"
  fi
done

# aapt 1 predates the navigation resource type: hand it the graphs as xml resources.
res="$target/res"
rm -rf "$res"
cp -r "$base/src/main/res" "$res"
if [ -d "$res/navigation" ]; then
  mkdir -p "$res/xml"
  mv "$res"/navigation/* "$res/xml/"
  rmdir "$res/navigation"
  grep -rl '@navigation/' "$res" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/app.ap_"
