#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR dependency (compile+runtime scope -> target/aars/main, test scope -> target/aars/all).
#  1. unpacks each AAR under target/aar/<name>/ (with the JDK's jar tool)
#  2. puts its classes.jar (and libs/*.jar) on the class path: main ones into target/classes,
#     test-only ones (androidx.test:monitor, ...) into target/test-classes
#  3. runs Debian's aapt over the app's res + every AAR's res against API-29 framework-res.apk,
#     giving target/generated-sources/r/**/R.java (app package + every library package) and
#     target/resources.ap_ (binary resources for Robolectric)
#  4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
set -euo pipefail; shopt -s nullglob
BASE=$1; TARGET=$2; PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

OUT=$TARGET/aar; GEN=$TARGET/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=(-S "$BASE/src/main/res"); pkgs=()
unpack() { # $1 = .aar file, $2 = where its classes go
  local name dir j p
  name=$(basename "$1" .aar); dir=$OUT/$name
  mkdir -p "$dir"; (cd "$dir" && jar xf "$1")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2 shorthand <id name="x"/> is unknown to aapt(1): write it as <item type="id" .../>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id #<item type="id" #g' -e 's#</id>#</item>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # an R class is needed in each library package whose code uses R (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    p=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
  return 0
}
for aar in "$TARGET"/aars/main/*.aar; do unpack "$aar" "$TARGET/classes"; done
for aar in "$TARGET"/aars/all/*.aar; do
  [ -f "$TARGET/aars/main/$(basename "$aar")" ] || unpack "$aar" "$TARGET/test-classes"
done

ASSETS=$BASE/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$TARGET/empty-assets; mkdir -p "$ASSETS"; }
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -A "$ASSETS" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"


mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$PKG
PROPS
