#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, packages
# the app's and the AARs' resources with aapt for Robolectric, and builds native-lib for OCVUtil.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes/com/android/tools $T/native
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/aar/$name
  [ -f $T/aar/$name/classes.jar ] && unzip -qo $T/aar/$name/classes.jar -d $T/classes
  if [ -d $T/aar/$name/res ] && [ -n "$(ls -A $T/aar/$name/res)" ]; then
    # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>.
    sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' $T/aar/$name/res/values/values.xml 2>/dev/null || true
    res_args+=(-S $T/aar/$name/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/sunflo.ap_ -J $T/gen
# This aapt writes one R.java for the whole table: each library gets a copy in its own package.
# The app's own R.java is kept in src/main/java; public.xml pins the numbers its code uses.
R=$(find $T/gen -name R.java | head -1)
for p in "${packages[@]}"; do
  mkdir -p $T/gen/${p//.//}
  sed "s/^package .*;/package $p;/" "$R" > $T/gen/${p//.//}/R.java.new
done
rm -f "$R" $T/gen/com/dorsavik/sunflo/R.java
find $T/gen -name R.java.new | while read f; do mv "$f" "${f%.new}"; done
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/sunflo.ap_
android_custom_package=com.dorsavik.sunflo
PROPS
# OCVUtil loads "opencv_java3" and "native-lib".
ln -sf /usr/lib/jni/libopencv_java460.so $T/native/libopencv_java3.so
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
g++ -O2 -shared -fPIC -o $T/native/libnative-lib.so src/main/cpp/native-lib.cpp \
  -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags --libs opencv4)
