#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs, link the resources with
# Debian's aapt (making R for the app and for every library package), put the AAR classes on the
# class path, build the native photograph stand-in, and tell Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name="x"/> nor a format on attrs that the framework declares.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
[ -d src/main/assets ] && assets=(-A src/main/assets) || assets=()
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/staged" -F "$target/resources.ap_" --extra-packages "$extra"

# The stand-in for the native photograph library, which JNA loads from target/native.
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -o "$target/native/libphotograph.so" stubs/native/photograph.c -lm

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$( [ -d src/main/assets ] && echo src/main/assets || echo target/assets )
android_custom_package=com.syrerex.editorphotoscamera
PROPS
