#!/bin/bash
# Build step (exec-maven-plugin, generate-sources): puts the classes of the AARs that
# copy-dependencies left in target/aar on the class path, builds with Debian's aapt the one
# resource apk (app, Capacitor and AAR resources, app and Capacitor assets) that Robolectric
# loads, and generates the libraries' R classes. The app's R stays the checked-in R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # aapt v1 mends: it reads no <id name="x"/>, and API 29's framework has no android:lStar, so a
  # local attr keeps core's R field ColorStateListItem_android_lStar.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -m -J $t/generated-sources/r --extra-packages "$pkgs"

# Every id that aapt gave a resource the checked-in R.java names must be R.java's.
gen=$t/generated-sources/r/com/torvato/financ/R.java
awk '/ class [a-z]+ /{ t = $0; sub(/.* class /, "", t); sub(/ .*/, "", t) }
  / int [A-Za-z0-9_]+ *=/{ s = $0; sub(/.* int /, "", s); sub(/;.*/, "", s); gsub(/ /, "", s)
    split(s, a, "="); v = a[2]
    if (v ~ /^0x/) { n = 0; for (i = 3; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", substr(v, i, 1)) - 1; v = n }
    k = t "." a[1]
    if (FNR == NR) want[k] = v; else if ((k in want) && want[k] != v) { print "R id differs from R.java: " k; bad = 1 } }
  END { exit bad }' src/main/java/com/torvato/financ/R.java "$gen"
rm "$gen"

printf '%s\n' "android_resource_apk=$PWD/$t/resources.ap_" \
  "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  android_custom_package=com.torvato.financ > $t/test-classes/com/android/tools/test_config.properties
