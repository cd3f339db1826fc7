#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes;
#  2. compiles src/main/res + the AARs' res with Debian's aapt into target/app.ap_, with src/main/assets
#     (app ids pinned by res/values/public.xml; checked against the hand-written R.java);
#  3. writes the AARs' R classes to target/generated-sources/r;
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
R_PKG=io.github.alterex
command -v aapt >/dev/null && [ -f $FW ] || { echo "res.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf $T/aar/x $T/libres $T/generated-sources/r $T/aapt-r $T/aapt-own
mkdir -p $T/classes $T/test-classes $T/libres $T/generated-sources/r $T/aapt-r
S=() PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    [ $scope = main ] || continue        # test AARs carry no resources the app needs
    if [ -d "$d/res" ]; then
      cp -r "$d/res" $T/libres/$(basename "$d")
      S+=(-S $T/libres/$(basename "$d"))
    fi
    # a library whose R.txt lists symbols has code that reads its R class
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt v1 (Android 10) vs. aapt2-era AAR resources:
#  - <id name="x"/> shorthand is unknown to aapt v1: rewrite it;
#  - android:lStar (API 31) is missing from Debian's framework-res (API 29): drop it from styleables.
find $T/libres -path '*/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# aapt v1 aborts ("First type is not attr!") unless type 0x01 is attr. If public.xml puts another type
# there (e.g. array=0x7f010000), build with that type at 0x1f, then swap 0x01 <-> 0x1f in the output.
rm -rf $T/app-res && cp -r src/main/res $T/app-res
SWAP=$(grep -l 'type="[a-z]*" .*id="0x7f01[0-9a-f]\{4\}"' $T/app-res/values*/public.xml 2>/dev/null | head -1 || true)
[ -n "$SWAP" ] && grep -q 'type="attr" .*id="0x7f01' "$SWAP" && SWAP=
[ -z "$SWAP" ] || sed -i 's/id="0x7f01\([0-9a-f]\{4\}\)"/id="0x7f1f\1"/' "$SWAP"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S $T/app-res "${S[@]}" -A src/main/assets \
  -I $FW --custom-package $R_PKG --extra-packages "$EXTRA" -J $T/aapt-r -F $T/app-raw.ap_
if [ -n "$SWAP" ]; then
  java ArscTypeSwap.java $T/app-raw.ap_ $T/app.ap_ 0x01 0x1f
  find $T/aapt-r -name R.java -exec sed -i -e 's/0x7f01\([0-9a-f]\{4\}\)/0x7fXX\1/g' \
    -e 's/0x7f1f\([0-9a-f]\{4\}\)/0x7f01\1/g' -e 's/0x7fXX/0x7f1f/g' {} +
else
  mv $T/app-raw.ap_ $T/app.ap_
fi

# Check the hand-written R against what aapt assigned for the resources the app ships: each must have
# exactly R.java's id (R.java entries for resources not shipped are left alone).
ids() { tr '{;' '\n\n' < "$1" | sed -n -e 's/.*class \([a-z]*\) *$/C \1/p' \
          -e 's/.*public static \(final \)\{0,1\}int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-f]*\).*/\2 \3/p' |
        awk '$1=="C"{c=$2;next}{print c"."$1" "$2}' | sort; }
# The libraries' resources share the app's package, so the app's own names come from a pass over src/main/res alone.
mkdir -p $T/aapt-own && printf '<manifest package="%s"/>\n' $R_PKG > $T/aapt-own/AndroidManifest.xml
aapt package -f -m -M $T/aapt-own/AndroidManifest.xml -S $T/app-res -I $FW -J $T/aapt-own
missing=$(comm -13 <(ids src/main/java/${R_PKG//.//}/R.java) <(awk 'NR==FNR{own[$1];next} $1 in own' \
  <(ids $T/aapt-own/${R_PKG//.//}/R.java) <(ids $T/aapt-r/${R_PKG//.//}/R.java)))
[ -z "$missing" ] || { echo "res.sh: ids that aapt assigned and R.java does not hold:" >&2; echo "$missing" >&2; exit 1; }

# Keep the libraries' R classes, not the app's.
for p in "${PKGS[@]}"; do
  mkdir -p $T/generated-sources/r/${p//.//}
  cp $T/aapt-r/${p//.//}/R.java $T/generated-sources/r/${p//.//}/
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$R_PKG
EOF
