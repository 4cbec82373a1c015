#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied into target/aar, puts their classes on the class path and links all resources with
# Debian's aapt into R (target/generated-sources/r) and target/ipfinder.apk, which Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res=()

unpack() { # aar, folder its classes go to
    local d=${1%.aar}
    rm -rf "$d" && unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" && rm -rf "$2/META-INF"; fi
    if [ -d "$d/res" ]; then
        # aapt reads <item type="id" name="x"/>, not <id name="x"/>
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-classes; done

# androidx.core's styleables name android:lStar, which this framework-res lacks: a second
# framework package declares it under its id in android-all 15.
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/lstar.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $T/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK -I $T/lstar.apk -J $T/generated-sources/r -F $T/ipfinder.apk \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.lifecycle.process:androidx.savedstate:androidx.emoji2:androidx.emoji2.viewsintegration:androidx.startup \
    2> >(grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' >&2)
