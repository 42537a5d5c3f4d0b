#!/usr/bin/env bash
# Run by Maven (generate-sources) with the JDK's home as its argument. Unpacks the AARs that
# maven-dependency-plugin copied to target/aars into target/classes, makes target/resources.apk
# (resources and the merged assets) and the libraries' R classes with Debian's aapt, and builds
# the native synthesizer's stand-in from stubs/ into target/native.
set -euo pipefail
jdk=$1
t=target
rm -rf $t/aar $t/assets $t/r
mkdir -p $t/aar $t/classes $t/assets $t/r $t/native
res=() extra=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then extra+=("$pkg"); fi
done
# acra-toast's own ToastConfigurationBuilder goes: the committed .kt is compiled in its place
rm -f $t/classes/org/acra/config/ToastConfigurationBuilder*
cp -r src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.apk -m -J $t/r \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"
# the committed org/telrebex/fontts/R.java stays the app's R
rm $t/r/org/telrebex/fontts/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/ruvoicesynth/ruvoicesynth.c \
  -lespeak-ng -o $t/native/libruvoicesynth.so
