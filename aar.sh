#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the copied AARs' classes onto the class
# paths, then has aapt make the R classes and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
res=()
pkgs=()
for scope in main test; do
  out=target/classes
  if [ $scope = test ]; then out=target/test-classes; fi
  mkdir -p "$out"
  for aar in target/aar/$scope/*.aar; do
    d=target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ $scope = main ]; then
      if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p target/generated-sources/aapt target/test-config/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/aapt \
  -F target/resources.ap_ --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > target/test-config/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.brivoro.ArashBrokenAngelMP3Offline
END
