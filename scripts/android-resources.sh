#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (the compile and test class
# paths), their res/ to aapt. Debian's aapt then builds R and the resource APK that Robolectric reads through
# com/android/tools/test_config.properties. Called by the pom (maven-antrun-plugin) as: android-resources.sh BASEDIR TARGET
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked r=$target/generated-sources/r android=$target/android
mkdir -p "$work" "$r" "$android/com/android/tools" "$target/classes"

res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads <item type="id" name="x"/>, not <id name="x"/>, and this framework-res lacks android:lStar
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g' {} +
    fi
    touch "$dir/.done"
  fi
  # Kotlin finds a library's top-level functions (viewModelScope, viewModelFactory, ...) through its .kotlin_module
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" || true; }
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

own_res=() own_assets=()
[ -d "$base/src/main/res" ] && own_res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && own_assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' com.braviria games.my.mrgs.gdpr "${packages[@]}" | sort -u | paste -sd:)

# this framework-res (API 29) lacks the service type shortService (API 34), and aapt v1 wants a name on every
# <provider>, also those in <queries> (API 30): aapt gets the manifest without them
mkdir -p "$work/manifest" && manifest=$work/manifest/AndroidManifest.xml
sed -E -e 's/ *android:foregroundServiceType="shortService"//' -e '/<queries>/,/<\/queries>/d' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

rm -rf "$r" && mkdir -p "$r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" "${own_res[@]}" "${res_args[@]}" "${own_assets[@]}" \
  -I "$framework" -J "$r" --extra-packages "$extra" -F "$target/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar
core_r=$r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core_r"
fi

cat > "$android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=games.alternativa.projectv.test
PROPS
