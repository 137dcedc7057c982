#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved, puts their
# classes on the class path (target/classes; test-only ones in target/test-aar-classes), remaps the
# kotlin-android-extensions plugin, runs aapt for R and target/resources.ap_, and writes
# Robolectric's test_config.properties.
# Usage: prepare.sh <framework-res.apk> <the JDK's bin/java>
set -euo pipefail
FRAMEWORK=$1
JAVA=$2
JAR=$(dirname "$JAVA")/jar
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/aars" "$T/tmp" "$T/generated-sources/r" \
  "$T/generated-test-resources/com/android/tools"

if [ ! -f "$T/tools/android-extensions-remapped.jar" ]; then
  "$JAVA" -cp "$T/tools/asm.jar:$T/tools/asm-commons.jar" scripts/Remap.java \
    "$T/tools/kotlin-android-extensions.jar" "$T/tools/android-extensions-remapped.jar"
fi

# unpack <aar> <class folder>: app AARs (class folder target/classes) also add their res/ and package
RES_DIRS=()
PACKAGES=()
unpack() {
  local dir="$T/aars/$(echo "${1%.aar}" | tr / _)"   # the whole path: two AARs may share a file name
  if [ ! -f "$dir.done" ]; then
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$JAR" xf "$j"); fi
    done
    touch "$dir.done"
  fi
  [ "$2" = "$T/classes" ] || return 0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_DIRS+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
IFS=: read -ra AARS < "$T/aars.txt" || true
for a in "${AARS[@]}"; do unpack "$a" "$T/classes"; done
IFS=: read -ra TEST_AARS < "$T/test-aars.txt" || true
for a in "${TEST_AARS[@]}"; do
  [[ ":${AARS[*]}:" == *"$a"* ]] || unpack "$a" "$T/test-aar-classes"
done

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | grep -vx elrara.app2 | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES_DIRS[@]}" -J "$T/generated-sources/r" --custom-package elrara.app2 \
  --extra-packages "$EXTRA" -F "$T/resources.ap_"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=elrara.app2
PROPS
