#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, compiles the resources with aapt into R and the
# resource apk Robolectric loads, and builds the stand-in of the native "keys" library.
set -euo pipefail
framework_res=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/native

unpack() { # $1: folder of AARs, $2: where their classes go
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=$t/aar/$(basename "$a" .aar)
        [ -d "$d" ] && continue
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null
        done
        # API-29 aapt can't read these forms of newer AARs
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' \
                -e 's#<attr name="android:lStar"/>##g' -e 's#<id name=#<item type="id" name=#g' {} +
        fi
    done
}
unpack $t/aar-main $t/classes
unpack $t/aar-test $t/test-classes

# packages that get an R, but those whose R the first commit holds
packages=com.miverel.login
res_args=()
for d in $t/aar/*/; do
    name=$(basename "$d")
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    [ -s "$d/R.txt" ] || continue
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case $p in androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate|com.miverel.wsoutdoor) continue ;; esac
    [ -e "$t/aar-main/$name.aar" ] && packages=$packages:$p
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_

if [ -e stubs/keys/keys.c ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/keys/keys.c -o $t/native/libkeys.so
fi
echo "$PWD/$t/classes:$(cat $t/jars.txt)" > $t/cp.txt
