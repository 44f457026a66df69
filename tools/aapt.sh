#!/usr/bin/env bash
# Run by Maven in generate-sources: unzips the AARs that maven-dependency-plugin copied to
# target/aars, rewrites the aapt2-era XML that Debian's aapt rejects, makes every R class and the
# resource package with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
libs=$target/libs
gen=$target/generated-sources/r
mkdir -p "$libs" "$gen" "$target/classes/com/android/tools"

if [ ! -f "$libs/.done" ]; then
  for aar in "$target"/aars/*.aar; do
    dir=$libs/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # The library classes go on the compile and test classpath.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
        s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
        s/android:lStar/android_lStar/g;
        s/<id name=/<item type="id" name=/g;
        s/(<attr) format="[^"]*" (name="android:)/$1 $2/g;
        s/"\@id\//"\@+id\//g;'
    fi
  done
  touch "$libs/.done"
fi

args=() packages=()
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
packages+=(com.cydaren.scrabbleexpert com.cydaren.ads)
extra=$(printf '%s\n' "${packages[@]}" | grep . | sort -u | paste -sd:)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" "${assets[@]}" \
  --extra-packages "$extra"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.cydaren.scrabbleexpert.free
EOF
