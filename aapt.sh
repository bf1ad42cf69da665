#!/usr/bin/env bash
# Unpacks each AAR in $1: its classes.jar into target/classes (test-only AARs into target/test-classes),
# its res to Debian's aapt, which packages them with the app's into target/app.ap_ and writes the
# libraries' R classes into $1/gen. The committed R.java of the app stays: aapt's own is discarded.
# Usage: aapt.sh AAR_DIR FRAMEWORK_RES_APK
set -e
base=$(cd "$(dirname "$0")" && pwd)
cd "$1"
aars=$(pwd)
rm -rf gen
mkdir -p gen ../classes ../test-classes
res=()
pkgs=
for a in *.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir "$d"
    (cd "$d" && jar xf "../$a")
    case $d in monitor-*|espresso-*) out=../test-classes ;; *) out=../classes ;; esac
    (cd "$out" && jar xf "$aars/$d/classes.jar")
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
    -I "$2" -S "$base/src/main/res" "${res[@]}" -J gen --extra-packages "${pkgs#:}" -F ../app.ap_
rm gen/com/example/poswrapper/R.java
