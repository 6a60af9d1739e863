#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path, compiles their resources with the app's
# using Debian's aapt, generates R for the app and the libraries, and tells Robolectric where
# the resource package is.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
android_all=$3

rm -rf "$target/aar-x" "$target/generated-sources/r" "$target/android-extra"
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/classes" "$target/android-extra/res/values"

extra_packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$target/classes"
        fi
    done
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        # What aapt1 refuses in newer AARs, rewritten to forms it reads
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
            s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
            s/<dimen name="([^"]+)">([-0-9.]+%p?)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
        ' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
        extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Framework resources newer than API 29 that the AARs name: a small package "android" that gives
# them their real ids, read from android-all's android.R classes.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    echo '    <attr name="lStar" format="float"/>'
    echo "    <public type=\"attr\" name=\"lStar\" id=\"$(javap -constants -cp "$android_all" 'android.R$attr' | sed -n 's/.* lStar = \([0-9]*\);/\1/p' | xargs printf '0x%08x')\"/>"
    javap -constants -cp "$android_all" 'android.R$color' | sed -n 's/.* \(system_\(accent\|neutral\)[0-9]_[0-9]*\) = \([0-9]*\);/\1 \3/p' | while read -r name id; do
        echo "    <color name=\"$name\">#ff808080</color>"
        echo "    <public type=\"color\" name=\"$name\" id=\"$(printf '0x%08x' "$id")\"/>"
    done
    echo '</resources>'
} > "$target/android-extra/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$target/android-extra/AndroidManifest.xml"
aapt package -f -x -M "$target/android-extra/AndroidManifest.xml" -S "$target/android-extra/res" \
    -I "$framework" -F "$target/android-extra/android-extra.apk"

# API 29's framework knows no foregroundServiceType "specialUse" (API 34): aapt gets the manifest
# without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -I "$target/android-extra/android-extra.apk" \
    --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
# aapt1 writes javadoc for every field: dropping it halves the compile time
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/\s*##gs' {} +

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=syvovex.autoresponderforfb
PROPS
