#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources), after it has copied the AARs to target/aar/main and
# target/aar/test. Maven puts no AAR on a class path, so this unpacks them: their classes.jar go
# beside the app's classes (target/classes, or target/test-classes for the test-only ones), and
# Debian's aapt links the app's resources with theirs into the R classes
# (target/generated-sources/r) and the resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aar/$scope/*.aar; do
        dir=aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J generated-sources/r -F resources.ap_
# The app's own Manifest.java (src/main/java) stands for the one aapt writes.
rm -f generated-sources/r/com/torrinia/mypeople/Manifest.java
# The app's own ids stay constants, as its switch statements need them (ShareActivity.onClick).
sed -i 's/public static int /public static final int /' generated-sources/r/com/torrinia/mypeople/R.java
