#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aars: their classes go to target/classes,
# their res into R.java (target/generated-sources/r) and target/resources.ap_ by Debian's aapt.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res="" packages=""
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
# aapt v1 takes no <id name="x"/> in values
sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' aar/*/res/values/*.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
