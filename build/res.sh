#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (androidx.test ones, for Robolectric, to target/test-classes), and aapt compiles
# their res/ with the app's into target/resources.ap_ and R sources in target/gen.
set -e
cd target
mkdir -p gen classes test-classes
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  out=classes
  case $a in aar/androidx.test*) out=test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
  done
  if [ -s "$d/R.txt" ]; then packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --extra-packages "${packages#:}" -S ../src/main/res $res
