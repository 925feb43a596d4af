#!/usr/bin/env bash
# Build step run by Maven (initialize): Maven puts no AAR on a class path, so this unpacks the
# support AARs that target/aar holds (classes into target/classes, androidx.test's into
# target/test-classes, res to aapt), packs the app's manifest, res and assets with Debian's aapt
# (R of the app and of every library package, and target/resources.ap_ for Robolectric), and builds
# the native engine stand-in libFacyCam.so from stubs/native with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native \
  $T/generated-test-resources/com/android/tools
res=()
pkgs=()
for aar in $A/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$A/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case $name in
    androidx.test.*) unzip -qo "$dir/classes.jar" -d $T/test-classes; continue ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sweetcam.beautycam.sweetcamcoder.cameraeditor
PROPS

JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o $T/native/libFacyCam.so stubs/native/*.c -lm
