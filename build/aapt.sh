#!/bin/bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that Maven copied to target/aars, puts each
# classes.jar onto the class path (target/classes, test-only AARs in target/test-classes), links the app's
# resources with every AAR's res/ through Debian's aapt into target/resources.ap_, compiles the R classes of
# the app and of each library package, and writes the test_config.properties that Robolectric loads.
set -e
T=target; X=$T/aar-x
rm -rf "$X" $T/r-gen; mkdir -p "$X" $T/r-gen $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  out=$T/classes; [[ $n == monitor-* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  if [ -d "$d/res" ]; then
    # Old aapt knows <item type="id"> only, and no attributes newer than the API 29 framework-res it links against.
    find "$d/res" -name '*.xml' -path '*values*' | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rlE 'android:(lStar|attr/lStar)' "$d/res" | xargs -r sed -i -E '/android:(attr\/)?lStar/d'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r-gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-gen -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.peldevo.launcher
P
