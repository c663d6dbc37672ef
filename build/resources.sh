#!/bin/bash
# Unpacks the AAR dependencies, makes R.java and resources.ap_ with Debian's aapt, builds the native
# library and writes Robolectric's test_config.properties. Called by Maven (generate-sources) with
# the build directory as its argument.
set -e
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/test-config/com/android/tools"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 reads neither <id name=".."/> nor android:lStar (API 31)
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" \
    "${RES_ARGS[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    ${EXTRA:+--extra-packages "$EXTRA"}

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.dralevik.foldio360
PROPS

# The native library mixed_sample (src/main/cpp) against Debian's OpenCV, and opencv_java3 as a link
# to Debian's OpenCV JNI library; surefire puts $T/native on java.library.path.
mkdir -p "$T/native"
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
SO="$T/native/libmixed_sample.so"
if [ ! -f "$SO" ] || [ -n "$(find "$B/src/main/cpp" -name '*.cpp' -newer "$SO")" ]; then
    g++ -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I/usr/include/opencv4 \
        "$B"/src/main/cpp/*.cpp -o "$SO" -lopencv_core -lopencv_imgproc -lopencv_imgcodecs
fi
ln -sfn /usr/lib/jni/libopencv_java460.so "$T/native/libopencv_java3.so"
