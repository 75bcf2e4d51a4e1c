#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the unpacked AARs on the class paths,
# links the app's resources with theirs through Debian's aapt 1, and tells Robolectric where
# the result is. Usage: android.sh <target dir>
set -euo pipefail
tgt=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$tgt/aars
rm -rf "$aars" && mkdir -p "$aars"
tr ':' '\n' < "$tgt/aars.txt" | while read -r aar; do
    unzip -q "$aar" -d "$aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
done
mkdir -p "$tgt/classes" "$tgt/generated-sources/r" "$tgt/test-classes/com/android/tools"

packages=()
res_args=()
for aar in "$aars"/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -o -q "$jar" -d "$tgt/classes"
    done
    if [ -d "$aar"res ]; then
        # AAR resources are written for aapt2; rewrite the three kinds of line that stop aapt 1.
        find "$aar"res -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$aar"res -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "${aar}res")
    fi
    if [ -s "$aar"R.txt ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$tgt/resources.ap_" -J "$tgt/generated-sources/r" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$tgt/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$tgt/resources.ap_
android_custom_package=com.melreria.tet
PROPS
