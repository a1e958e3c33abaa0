#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, from ${project.basedir}.
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aars:
#    classes.jar -> target/classes (so kotlinc, javac and surefire see them),
#    res/ -> target/aar/<name>/res (fed to aapt after the app's res/, which wins);
# 2. writes src/main/res/values/public.xml from the hand-kept R.java (tools/gen_public.py), so
#    aapt gives every resource the id R.java names;
# 3. runs Debian's aapt1 once for app + library resources -> resources.ap_ + full R.java;
# 4. checks that aapt gave every resource the id the hand-kept R.java names, and writes
#    a small R class per library package (its R.txt symbols, with the app's ids);
# 5. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.elnodex.lifenest
rm -rf $T/aar $T/generated-sources/aapt $T/aapt
mkdir -p $T/aar $T/classes $T/generated-sources/aapt $T/aapt/assets $T/test-classes/com/android/tools

res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
done

# AAR res/ is written for aapt2 and newer frameworks: adapt the unpacked copies for aapt1.
python3 tools/fix_aar_res.py $T/aar

python3 tools/gen_public.py src/main/java/${APP_PKG//.//}/R.java src/main/res

# One aapt run for app + libraries. Its R.java (all ids) is written outside the source
# roots, so the hand-kept src/main/java/.../R.java stays the only app R that is compiled.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J $T/aapt -F $T/aapt/resources.ap_
app_r=$T/aapt/${APP_PKG//.//}/R.java
python3 tools/check_ids.py src/main/java/${APP_PKG//.//}/R.java $app_r
python3 tools/lib_r.py $app_r $T/aar $T/generated-sources/aapt

cp src/main/AndroidManifest.xml $T/aapt/AndroidManifest.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_merged_manifest=$PWD/$T/aapt/AndroidManifest.xml
android_merged_assets=$PWD/$T/aapt/assets
android_custom_package=$APP_PKG
PROPS
