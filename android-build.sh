#!/bin/bash
# Run by Maven (antrun, process-resources): unpacks the AARs that dependency:copy fetched, puts their
# classes into target/classes (main) or target/test-classes (test), and makes R and the resource APK
# with Debian's aapt, for the app and for every AAR whose code reads its own R.
set -e
cd "$(dirname "$0")"
mkdir -p target/unpacked target/gen target/classes target/test-classes
res=()
packages=()
for kind in main test; do
    classes=target/classes
    [ "$kind" = test ] && classes=target/test-classes
    for aar in target/aars/$kind/*.aar; do
        dir=target/unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither aapt2's <id name=""/> nor API 31's android:lStar.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
            res+=(-S "$dir/res")
        fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/gen -F target/resources.ap_
javac -nowarn -d target/classes $(find target/gen -name R.java)
