#!/usr/bin/env bash
# Unpacks the AAR dependencies, links src/main/res with their resources through Debian's aapt,
# writes R (final ids) into generated sources and the resource APK that Robolectric loads.
set -e
T=${1:-target}; mkdir -p $T/generated-sources/r $T/aar
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); [ -d $T/aar/$n ] || unzip -q -o $f -d $T/aar/$n; done
# aapt 1 reads no <id name=".."/> tag
grep -rlE "<id name=" $T/aar/*/res/values* 2>/dev/null | xargs -r sed -i -E "s#<id name=\"([^\"]*)\"[ ]*/>#<item type=\"id\" name=\"\1\"/>#g"
res=(-S src/main/res); pk=(); jars=()
for d in $T/aar/*/; do
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
  [ -f $d/classes.jar ] && jars+=($(readlink -f $d/classes.jar))
  for j in $d/libs/*.jar; do [ -f "$j" ] && jars+=($(readlink -f $j)); done
done
# WindowEltador (tw.com.eltador.windowframework) reads R of its own package
extra=$(IFS=:; echo "${pk[*]}"):tw.com.eltador.windowframework
rm -rf $T/generated-sources/r/*
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
# the hand-written com/ixtetia/legee7/Manifest.java is the only Manifest class
rm -f $T/generated-sources/r/com/ixtetia/legee7/Manifest.java
# the AARs' classes in one folder: one class path entry for javac and for the test JVM
if [ ! -d $T/aar-classes ]; then mkdir -p $T/aar-classes; for j in "${jars[@]}"; do unzip -q -o "$j" -d $T/aar-classes -x 'META-INF/*'; done; fi
echo -n "$(readlink -f $T/aar-classes)" > $T/aar.classpath
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ixtetia.legee7\n' \
  "$(readlink -f $T/resources.ap_)" "$(readlink -f src/main/AndroidManifest.xml)" > $T/test-classes/com/android/tools/test_config.properties
