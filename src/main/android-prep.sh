#!/bin/sh
# Build step run by Maven in generate-sources (see pom.xml): unpacks the support-library AARs
# (their classes into target/classes, their res/ for aapt), has aapt write R and the resource APK,
# and writes the file through which Robolectric finds the manifest and resources.
set -e
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
aar_res=""
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then aar_res="$aar_res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $aar_res \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment \
  -F "$target/resources.ap_"
# Robolectric brings androidx.test:monitor as an AAR; its classes go on the test class path.
for aar in "$target"/test-aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"; unzip -q -o "$aar" classes.jar -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.rendario.tyjfjy
PROPS
