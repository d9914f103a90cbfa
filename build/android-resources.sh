#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, and makes R (and the packed resources that
# Robolectric reads) with Debian's aapt from src/main/res and the AARs' own res.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
exploded="$target/aar/exploded"
mkdir -p "$gen" "$exploded" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar, folder whose class path gets its classes
    local aar="$1" into="$2" dir="$exploded/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
        done
    fi
    return 0
}

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$exploded/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" ${extra:+--extra-packages "$extra"} -F "$target/dermlitex.ap_"
# The app keeps its own Manifest class (src/main/java/.../Manifest.java).
rm -f "$gen/com/selvirio/dermlitex/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/dermlitex.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.selvirio.dermlitex
PROPS
