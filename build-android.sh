#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs,
# puts their classes on the class path and compiles the resources with aapt into
# target/app.ap_ and R classes under target/generated-sources/r.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
main=$(tr ':' '\n' < $T/aars-main.txt)
all=$(tr ':' '\n' < $T/aars-test.txt)
res_args=()
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in $all; do
  [ -f "$aar" ] || continue
  # folder named with the group too: two AARs share the name runtime-1.1.1.aar
  dir=$T/aar/$(dirname "$aar" | sed 's#.*/repository/##; s#/#_#g')
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  out=$T/test-classes
  if echo "$main" | grep -qxF "$aar"; then
    out=$T/classes
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd $out && unzip -q -o "$OLDPWD/$jar")
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.design:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview \
  -F $T/app.ap_
