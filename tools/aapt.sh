#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven resolved,
# puts their classes on the class paths, runs aapt over the app's and the AARs' resources,
# and writes Robolectric's test_config.properties.
# Arguments: project dir, build dir, framework-res.apk
set -euo pipefail
base=$1; target=$2; framework=$3
x=$target/aar/x
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# AARs: main ones into target/classes, test-only ones into target/test-classes
main=$(tr ':' '\n' < "$target/aar/main.txt" | grep . || true)
all=$(tr ':' '\n' < "$target/aar/all.txt" | grep . || true)
res_dirs=()
packages=()
for aar in $all; do
  name=$(basename "$aar" .aar)
  dir=$x/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads no aapt2-only forms: fix each with one rule
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"( */)?>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]+")[^>]*format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#@id/#@+id/#g' {} +
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
    fi
    touch "$dir/.done"
  fi
  if echo "$main" | grep -qxF "$aar"; then out=$target/classes; else out=$target/test-classes; fi
  if [ ! -f "$dir/.extracted" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    touch "$dir/.extracted"
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# The code's own R packages: each package that imports an R, and each that uses R without import
code_pkgs=$(
  cd "$base"
  dirs="src/main/java"; [ -d stubs ] && dirs="$dirs stubs"
  grep -rhoE '^import [a-zA-Z0-9_.]+\.R(;|$|\.)' $dirs --include='*.java' --include='*.kt' \
    | sed -E 's/^import ([a-zA-Z0-9_.]+)\.R.*/\1/'
  for f in $(grep -rlE '(^|[^a-zA-Z0-9_.])R\.[a-z]+\.' $dirs --include='*.java' --include='*.kt'); do
    grep -qE '^import [a-zA-Z0-9_.]+\.R(;|$|\.)' "$f" && continue
    sed -nE 's/^package ([a-zA-Z0-9_.]+).*/\1/p' "$f" | head -1
  done
)
manifest_pkg=$(grep -o 'package="[^"]*"' "$base/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
extra=$(printf '%s\n' "${packages[@]}" $code_pkgs | grep . | grep -vxF "$manifest_pkg" | sort -u | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" -F "$target/app.ap_" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"}

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=$manifest_pkg
EOF
