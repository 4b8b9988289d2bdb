#!/usr/bin/env bash
# Called by the pom. "main": unpacks target/aars/main, puts their classes in target/classes and
# runs aapt for R.java and target/resources.ap_. "test": puts the test-only AARs' classes in
# target/test-classes and writes Robolectric's test_config.properties.
set -euo pipefail
kind=$1
aars=target/aars/$kind
if [ "$kind" = main ]; then classes=target/classes; else classes=target/test-classes; fi
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$kind" = test ] && [ -e "target/aars/main/$name.aar" ] && continue
  dir=$aars/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # Exit code 11: the jar holds nothing but META-INF.
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]; }
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
if [ "$kind" = main ]; then
  mkdir -p target/generated-sources/r
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$2" -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
else
  mkdir -p "$classes/com/android/tools"
  cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.zenmenex.mfp
PROPS
fi
