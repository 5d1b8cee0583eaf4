#!/usr/bin/env bash
# Puts the unpacked AARs' classes.jar into the class path (target/classes) and links the app's
# resources with the AARs' res/ by Debian's aapt into R (app and AAR packages) and a resource
# package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res $T/test-classes/com/android/tools

res_args=()
pkgs=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" || true
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$T/aar-res/$name.unpacked" ]; then
    (cd $T/classes && unzip -qo "../aar/$name/classes.jar" -x 'META-INF/*')
    touch "$T/aar-res/$name.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$T/aar-res/$name" ]; then
      cp -r "$dir/res" "$T/aar-res/$name"
      # aapt 1 takes no <id name="…"/> directly under <resources>
      find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    res_args+=(-S "$T/aar-res/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# the stream engine SDK reads its own R (com.aliyun.wuying.aspsdk.aspengine.ui.R)
pkgs+=(com.aliyun.wuying.aspsdk.aspengine.ui)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" \
  -J $T/generated-sources/r -F $T/resources.ap_

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.aliyun.wuying.enterprise
PROPS
