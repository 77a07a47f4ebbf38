#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries (AARs) that Maven copied
# to target/aars, puts their classes on the class path, and runs aapt once over the app's and the
# libraries' resources, which makes the R classes and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
packages=com.jalbedor
for f in "$T"/aars/*.aar; do
    name=$(basename "$f" .aar)
    dir="$T/aar/$name"
    unzip -qo "$f" -d "$dir"
    case "$name" in
        monitor-*|espresso-idling-resource-*) dest="$T/test-classes" ;;   # brought by Robolectric
        *) dest="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ "$dest" = "$T/classes" ]; then
        # aapt v1 does not read some aapt2-only forms
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
            's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
             s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;
             s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" \
    -J "$T/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.syritec.kuaichuan
PROPS
