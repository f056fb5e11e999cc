#!/bin/sh
# Runs in generate-sources, after maven-dependency-plugin has copied every AAR to
# target/aars/ (compile scope) and target/test-aars/ (test scope only). It
#  1. unzips each AAR into a folder beside it and puts its classes.jar on the class
#     path by extracting it into target/classes (test-only AARs: target/test-classes);
#  2. runs aapt (v1) over the app's res plus every AAR's res, writing R.java for the
#     app package and every library package into target/generated-sources/r, and the
#     compiled resources (resources.arsc + binary manifest + assets) into target/res.ap_.
set -eu
T=$(cd "$1" && pwd)       # ${project.build.directory}
JAR=${2:-jar}             # ${java.home}/bin/jar
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp"

# unzip is ~10x faster than a JVM per archive; jar is the fallback
if command -v unzip >/dev/null 2>&1; then x() { unzip -qo "$1" -d "$2"; }
else x() { (cd "$2" && "$JAR" xf "$1"); }; fi

explode() { # $1 = folder of .aar files, $2 = class output folder
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    mkdir -p "$d" && x "$aar" "$d" && x "$d/classes.jar" "$2"
  done
}
explode "$T/aars" "$T/classes"
explode "$T/test-aars" "$T/test-classes"

RES="-S src/main/res"
PKGS=""
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  # a library whose R.txt is non-empty has classes that read its own R class
  [ -s "$d/R.txt" ] && PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/res.ap_" \
  --extra-packages "$PKGS"
