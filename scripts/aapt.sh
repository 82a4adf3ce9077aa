#!/bin/sh
# Maven puts no .aar on a classpath: unpack each one that it copied to target/aars, put its
# classes into target/classes, and let aapt make R (for the app and each AAR) and target/res.apk.
# Usage: aapt.sh <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=""
packages=""
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qqo "$dir/classes.jar" -d $out/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses the <id name="…"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res $res --extra-packages "${packages#:}" \
    -J $out/generated-sources/r -F $out/res.apk
