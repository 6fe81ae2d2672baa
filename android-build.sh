#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar into the class
# folders, then links src/main/res with their resources through Debian's aapt: target/resources.apk
# for Robolectric, and the libraries' R classes into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for scope in compile runtime test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name=".."/> (lifecycle 2.6.2) and android:lStar, which API 29 lacks (core 1.13.1).
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.apk

# The app keeps its own R.java: the ids it gives, pinned in res/values/public.xml, must be aapt's.
gen=$T/generated-sources/r/com/fentevan/scanner/R.java
sed -n 's/.*public static int \([A-Za-z_]*\) = \([0-9]*\);.*/\1 \2/p' src/main/java/com/fentevan/scanner/R.java |
  while read -r name id; do
    grep -q "int $name=$(printf '0x%08x' "$id");" $gen || { echo "aapt gave R.$name an id other than $id" >&2; exit 1; }
  done
rm $gen
