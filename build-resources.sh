#!/usr/bin/env bash
# Does what Android's Gradle plugin would: unpacks the AARs that Maven copied to target/aar
# (classes onto the class path, res for aapt) and compiles the app's resources into R.java and an APK.
set -euo pipefail
cd target
rm -rf aar-unpacked generated-sources/aapt && mkdir -p generated-sources/aapt classes test-classes/com/android/tools
res=(-S ../src/main/res) packages=()
for aar in aar/*/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar) out=classes
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [[ $aar == aar/test/* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d $out; done
  [[ $out == classes && -d $dir/res ]] || continue
  # aapt1 rejects three aapt2-era forms; rewrite them (syntax only)
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$dir/res")
  [[ -s $dir/R.txt ]] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/aapt -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
