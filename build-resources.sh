#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path: unpack each AAR that
# copy-dependencies left in target/aar into target/classes, then let Debian's aapt make R for the
# app and its libraries (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
rm -rf unpacked generated-sources/r
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [[ -f $jar ]]; then unzip -qqo "$jar" -d classes -x 'META-INF/*'; fi
    done
    # the old support library's and uCrop's res clash with androidx's under aapt v1; their classes suffice
    [[ $aar == aar/com.android.support.* || $aar == aar/com.yalantis.* ]] && continue
    if [[ -d $dir/res ]]; then res+=(-S "$dir/res"); fi
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
rm -rf aar
