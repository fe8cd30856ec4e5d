#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes into target/classes, and links the app's resources with every
# AAR's through Debian's aapt into R.java (one R a package) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' >/dev/null 2>&1
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know <id name="x"/>, which newer AARs write in values
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.wellavia.lsly
PROPS
