#!/bin/bash
# Builds the Android side of the program for Maven (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes; the test-only ones in target/test-classes), links their res with the
# app's res and assets through Debian's aapt (R.java for every package, and the resource package
# that Robolectric loads), and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resargs=()
packages=(com.pelmerio.bricks3dengine)
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
        # Debian's aapt does not take <id name="x"/> in values; the same id as an item it takes.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    case $name in
        monitor|espresso-idling-resource) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && unzip -q -o -u "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        resargs+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then
    assets=(-A "$base/src/main/assets")
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelmerio.drawbricks
PROPS
