#!/usr/bin/env bash
# Unpacks the androidx AARs copied to target/aars (classes into target/classes, androidx.test
# monitor into target/test-classes) and runs Debian's aapt: R classes for the app, the AARs and
# the libraries that import their own R, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res="" pkgs=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $d in *monitor-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs:com.valnetia.roamreaderunifiedapi:com.alnolix.mpos.sdk" \
  -J $T/generated-sources/r -F $T/ncs.ap_
