#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root; $1 is the app package.
# - unpacks classes.jar and libs/*.jar of each AAR in target/aar into target/classes, and of the
#   test-only AARs (in target/aar-test only, e.g. androidx.test:monitor) into target/test-classes;
# - unpacks each main AAR's res/, edited so that Debian's aapt (aapt1) accepts it;
# - links the app's res with them against framework-res.apk: R.java for the app and every library
#   package into target/generated-sources/r (compiled into target/classes), target/resources.ap_;
# - writes com/android/tools/test_config.properties, which Robolectric reads, to target/test-classes.
set -euo pipefail
pkg=${1:?app package}
base=$(pwd)
t=$base/target
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk

[ -f "$manifest" ] || { echo "build-res.sh: $manifest is missing" >&2; exit 1; }
command -v aapt >/dev/null || { echo "build-res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

unpack_classes() { # aar, destination folder
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

mkdir -p "$t/classes" "$t/test-classes"
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r"

res_args=() packages=()
for aar in "$t"/aar/*.aar; do
  unpack_classes "$aar" "$t/classes"
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt1 wants <item type="id">, no format on android: attrs, and "@+id/" for ids that
  # the library declares in values only
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="\([^"]*\)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done

# test-only AARs: those copied to aar-test but not to aar
for aar in "$t"/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$aar")" ] || unpack_classes "$aar" "$t/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | { grep -vx "$pkg" || true; } | sort -u | paste -sd: -)
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M "$manifest" "${app_res[@]}" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$t/classes" @"$t/r-sources.txt"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
