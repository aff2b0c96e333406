#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, gathers the
# sources that are in the build, packages the resources with aapt (R classes and the resource apk
# that Robolectric reads) and compiles the native stand-in library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.cellcrypt.voicecypherultra
# R packages the app's own code reads besides the manifest's
APP_R_PACKAGES="com.prireto.sc3 com.mivozo.progresscircula"

mkdir -p $T/classes $T/test-classes $T/aar-unpacked $T/native $T/generated-sources/r

# 1. AARs: classes.jar and libs/*.jar go into target/classes (main scope) or target/test-classes
#    (test scope only); res/ and the manifest stay in target/aar-unpacked/<name>.
unpack() { # aar dir-for-classes
  local aar=$1 out=$2 name
  name=$(basename "$aar" .aar)
  local dir=$T/aar-unpacked/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    touch "$dir/.done"
  fi
  local stamp="$dir/.in-$(basename "$out")"
  [ -f "$stamp" ] && [ "$stamp" -nt "$dir/.done" ] && return 0
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    (cd "$out" && jar xf "$OLDPWD/$jar")
  done
  rm -rf "$out/META-INF/MANIFEST.MF"
  touch "$stamp"
}
main_aars=$(ls $T/aars/main/*.aar 2>/dev/null || true)
for aar in $main_aars; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
# The app's own helper classes live under these library names; the app's class is the one loaded.
rm -f $T/classes/androidx/transition/ViewGroupUtilsApi14*.class
# Classes of earlier builds go, so a file taken out of the build leaves no stale class behind.
rm -rf $T/kotlin-classes $T/classes/com/prireto $T/classes/com/soltavia $T/classes/com/mivozo \
  $T/classes/com/cellcrypt $T/classes/app $T/classes/callbacks $T/classes/unnamed $T/classes/kotlinx/android \
  $T/classes/com/google/android/gms/common/internal/safeparcel $T/maven-status
if [ -d stubs/java ]; then
  (cd stubs/java && find . -name '*.java' -o -name '*.kt') | sed 's|^\./||; s|\.[a-z]*$||' |
    while read -r c; do rm -f "$T/classes/$c".class "$T/classes/$c"\$*.class "$T/classes/$c"Kt.class "$T/classes/$c"Kt\$*.class; done
fi

# 2. Sources in the build: src/main/java less the files listed in tools/pending.txt, and stubs/java.
rm -rf $T/build-src; mkdir -p $T/build-src
grep -v '^\s*\(#\|$\)' tools/pending.txt > $T/pending.list || true
cp -r src/main/java/. $T/build-src/
(cd $T/build-src && tr '\n' '\0' < ../pending.list | xargs -0 rm -f)
if [ -d stubs/java ]; then cp -r stubs/java/. $T/build-src/; fi

# 3. Resources: the app's res first, then every AAR's res; R for the manifest package, the app's
#    other R packages and each library package whose code reads its own R.
res_args=(-S src/main/res)
extra=$APP_R_PACKAGES
for aar in $main_aars; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra $pkg"
  fi
done
# The merged manifest, as the Android build's merger makes it: the app's, with each AAR's
# permissions and <application> entries (their providers, services and receivers) for the app.
MANIFEST=$T/AndroidManifest.xml
for aar in $main_aars; do
  m=$T/aar-unpacked/$(basename "$aar" .aar)/AndroidManifest.xml
  grep -q '</application>' "$m" && cat "$m"
done | sed "s/\${applicationId}/$APP_PACKAGE/g; s/ *tools:[A-Za-z]*=\"[^\"]*\"//g" > $T/library-manifests.xml
awk -v libs=$T/library-manifests.xml '
  /<application/ && !done { while ((getline l < libs) > 0) if (l ~ /<uses-permission/ && !(l in seen)) print l; close(libs) }
  /<\/application>/ && !done { inside = 0; while ((getline l < libs) > 0) {
      if (l ~ /<\/application>/) inside = 0; if (inside) print l; if (l ~ /<application/) inside = 1 }; done = 1 }
  /<uses-permission/ { seen[$0] }
  { print }' src/main/AndroidManifest.xml > $MANIFEST
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $MANIFEST "${res_args[@]}" "${assets[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/app-resources.apk \
  --extra-packages "$(echo $extra | tr ' ' ':')"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app-resources.apk
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=$APP_PACKAGE
EOF

# 4. The native stand-in library, if its sources are there.
if ls stubs/native/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o $T/native/libsc3_score.so stubs/native/*.c -lsodium
fi
