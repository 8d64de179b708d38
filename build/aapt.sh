#!/bin/sh
# Generate-sources step: puts the classes of .aar libraries into target/classes, makes R and the
# resource package with aapt, and writes the config Robolectric reads to find them.
set -e
target=$1
base=$(dirname "$0")/..
mkdir -p "$base/src/main/assets" "$target/classes" "$target/generated-sources/r" "$target/res" "$target/test-classes/com/android/tools"
overlays=""
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -qo "$aar" classes.jar -d "$target/aar-tmp" && unzip -qqo "$target/aar-tmp/classes.jar" -d "$target/classes"
    rm -rf "$target/aar-tmp"
done
rm -rf "$target/classes/META-INF"
# stickylistheaders ships its own res: aapt makes its R as well
sticky=$(ls "$target"/aars/stickylistheaders-*.aar)
rm -rf "$target/aar-res" && unzip -qo "$sticky" 'res/*' -d "$target/aar-res"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$target/aar-res/res" \
    --extra-packages se.emilsjolander.stickylistheaders \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/res/resources.ap_"
# com.zaltafen.pmx_client.Manifest is a source file of the project
rm -f "$target/generated-sources/r/com/zaltafen/pmx_client/Manifest.java"
base=$(cd "$base" && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zaltafen.pmx_client
PROPS
