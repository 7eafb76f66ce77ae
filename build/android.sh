#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path (target/classes, test-only ones in
# target/test-classes), and makes R and the resource table with Debian's aapt from the app's res
# and the AARs' res. Run by Maven (antrun) in generate-sources; $1 is target/.
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
if [ ! -f "$T/aar/.exploded" ]; then
  rm -rf "$T/aar/x"
  for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x="$T/aar/x/$name"
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    dest="$T/test-classes"
    [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
    if [ "$dest" = "$T/classes" ] && [ -d "$x/res" ]; then
      # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  done
  touch "$T/aar/.exploded"
fi
args=() pkgs=()
for x in "$T"/aar/x/*; do
  [ -f "$T/aar/main/$(basename "$x").aar" ] || continue
  [ -d "$x/res" ] && args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
