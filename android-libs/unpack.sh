#!/usr/bin/env bash
# Unpacks the libraries that copy-dependencies put in $1/libs: every jar, and each AAR's classes.jar and libs/*.jar,
# into $1/classes; each AAR's res/ into $1/aar-res/<name>/res and its manifest package into $1/aar-res/<name>/package.
set -euo pipefail
target=$1
cd "$target"
rm -rf classes aar-res && mkdir -p classes aar-res aar
unpack() {  # unzip says 1 for an empty jar, 11 for one with nothing but META-INF
  local rc=0; unzip -q -o "$1" -d classes -x 'META-INF/*' || rc=$?
  [ $rc -le 1 ] || [ $rc -eq 11 ]
}
for aar in libs/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar/$name" && mkdir -p "aar/$name" && unzip -q -o "$aar" -d "aar/$name"
  for jar in "aar/$name/classes.jar" aar/"$name"/libs/*.jar; do
    [ -f "$jar" ] && unpack "$jar"
  done
  if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
    mkdir -p "aar-res/$name"
    rm -rf "aar-res/$name/res" && cp -r "aar/$name/res" "aar-res/$name/res"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1 > "aar-res/$name/package"
  fi
done
for jar in libs/*.jar; do
  case "$jar" in libs/org.jetbrains.kotlin.*) continue ;; esac  # the build brings its own Kotlin
  unpack "$jar"
done
