#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aars (classes into
# target/classes), links the app's and the libraries' resources with Debian's aapt into R sources (target/gen) and
# target/resources.ap_ for Robolectric, and compiles the native stand-ins of stubs/native into target/native.
set -euo pipefail
T=${1:-target}
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/native
res=()
pkgs=(mbanje.kurt.fabbutton com.google.firebase)
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -0 tar -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" "$c" -o "$T/native/lib$(basename "$c" .c).so"
done
