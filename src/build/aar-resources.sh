#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (their classes into target/classes), links the app's and the libraries' resources with Debian's aapt 1,
# and writes the class-path file through which Robolectric finds the manifest and the resource apk.
# Usage: aar-resources.sh TARGET_DIR GENERATED_SOURCES_DIR
set -euo pipefail
target=$1 gen=$2 root=$(pwd)
out=$target/aar
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 wants <item type="id" name="x"/> where newer libraries write <id name="x"/>
    find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# R.java in src/main/java stays the app's R; public.xml gives the compiled resources its ids.
rm -f "$gen/me/vellelix/hub/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=me.vellelix.hub
PROPS
