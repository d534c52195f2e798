#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven resolved: their classes go into target/classes
# (test libraries into target/test-classes), their resources are linked with the app's by Debian's
# aapt into a resource apk that Robolectric loads (test_config.properties).
# Usage: aar.sh TARGET_DIR "MAIN_AARS" "TEST_AARS"
set -euo pipefail
target=$1 main_aars=$2 test_aars=$3
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars
stamp=$work/.done
[ -f "$stamp" ] && [ "$stamp" -nt "$root/pom.xml" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" -newer "$stamp")" ] && exit 0
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"

unpack() { # AAR, classes dir: puts the AAR's code into the classes dir, leaves its res in $work
  local dir=$work/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
res_args=() packages=()
for aar in $main_aars; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $test_aars; do unpack "$aar" "$target/test-classes"; done

gen=$work/gen
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/app-resources.apk"
# com.lannonia.R stays the committed one; the libraries' R classes are compiled from aapt's output.
rm "$gen/com/lannonia/R.java"
find "$gen" -name R.java > "$work/r-sources"
javac -nowarn -d "$target/classes" @"$work/r-sources"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app-resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lannonia
PROPS
touch "$stamp"
