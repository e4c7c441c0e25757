#!/bin/bash
# Run by exec-maven-plugin in generate-sources, right after maven-dependency-plugin has copied every
# AAR dependency to target/aar/main/ (compile+runtime scope) and target/aar/test/ (test scope).
#
#   1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test)
#   2. src/main/res + every AAR's res (rewritten for aapt 1) -> one aapt run ->
#      target/android/resources.ap_ (what Robolectric loads) + R.java for the app and each library
#   3. javac the R classes -> target/classes (app + main libraries), target/test-classes (test libraries)
#   4. Robolectric's com/android/tools/test_config.properties -> target/test-classes
#   5. the source set: src/main/java less the files named in left-out.txt -> target/build-src
#   6. the native library hutao_crypto (src/main/cpp, OpenSSL's libcrypto) -> target/native
#
# usage: prepare-android.sh <basedir> <build directory> <java.home>
# needs: Debian packages aapt, android-framework-res, gcc, libssl-dev, unzip; the JDK's javac
set -euo pipefail

BASEDIR=$1
TARGET=$2
JAVA_HOME=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources

AAR=$TARGET/aar
WORK=$TARGET/android
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1; }
APP_PACKAGE=$(pkg_of "$BASEDIR/src/main")

# 5. the source set (first: it is cheap and always redone, so a changed left-out.txt takes effect)
SRC=$TARGET/build-src
rm -rf "$SRC"
mkdir -p "$SRC"
(
  cd "$BASEDIR/src/main/java"
  find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort \
    | grep -vxF -f <(sed -n 's/^\([^:#][^:]*\):.*/\1/p' "$BASEDIR/left-out.txt") \
    | while read -r f; do mkdir -p "$SRC/$(dirname "$f")"; cp "$f" "$SRC/$f"; done
)

# 6. the native library, loaded by System.loadLibrary("hutao_crypto"); surefire's argLine sets
#    -Djava.library.path=target/native
mkdir -p "$TARGET/native"
if compgen -G "$BASEDIR/src/main/cpp/*.c" >/dev/null; then
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$TARGET/native/libhutao_crypto.so" "$BASEDIR"/src/main/cpp/*.c -lcrypto
fi

# Steps 1-4 depend only on the dependencies and the resources: skipped when nothing changed.
STAMP=$WORK/stamp
state=$( (ls -l "$AAR"/*/ 2>/dev/null; find "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" -type f -printf '%p %T@\n' | sort) | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$state" ] && [ -d "$CLASSES/androidx" ]; then
  exit 0
fi

rm -rf "$WORK"
mkdir -p "$WORK/aar" "$WORK/gen" "$CLASSES" "$TEST_CLASSES"

res_args=(-S "$BASEDIR/src/main/res")   # left-most wins: the app's own resources first
main_pkgs=()
test_pkgs=()
for scope in main test; do
  [ -d "$AAR/$scope" ] || continue
  out=$CLASSES; [ $scope = test ] && out=$TEST_CLASSES
  for aar in "$AAR/$scope"/*.aar; do
    dir=$WORK/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"

    # 1. classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done

    # 2a. resources, rewritten for aapt 1:
    #  - <id name="x"/> is aapt2 syntax; aapt 1 wants <item type="id" name="x"/>
    #  - android:lStar (API 31) is not in Debian's API-29 framework-res.apk (see step 2c)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    # a library whose code reads its own R class ships a non-empty R.txt
    if [ -s "$dir/R.txt" ]; then
      if [ $scope = main ]; then main_pkgs+=("$(pkg_of "$dir")"); else test_pkgs+=("$(pkg_of "$dir")"); fi
    fi
  done
done

# 2b. one aapt run: the resource table Robolectric loads, and R.java for the app and (through
#     --extra-packages) for every library package, all with the same resource ids.
extra=$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sed '/^$/d' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$WORK/gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$WORK/resources.ap_"

# 2c. androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+; the attribute was
#     dropped above, so point that field at the app-namespace lStar index.
find "$WORK/gen" -name R.java -exec sed -i \
  -e 's/^\([[:space:]]*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# 3. compile the R classes
r_java() { for p in "$@"; do echo "$WORK/gen/${p//.//}/R.java"; done; }
main_r=$(printf '%s\n' "$APP_PACKAGE" "${main_pkgs[@]}" | sed '/^$/d' | sort -u)
test_r=$(comm -13 <(echo "$main_r") <(printf '%s\n' "${test_pkgs[@]}" | sed '/^$/d' | sort -u))
javac --release 8 -encoding UTF-8 -d "$CLASSES" $(r_java $main_r)
if [ -n "$test_r" ]; then javac --release 8 -encoding UTF-8 -d "$TEST_CLASSES" $(r_java $test_r); fi

# 4. Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "$state" > "$STAMP"
