#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes (on every class path of the
# build), then let Debian's aapt compile the app's and ActionBarSherlock's res into R.java and the resource
# package that Robolectric reads (com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
for aar in $T/aar/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -qo "$aar" classes.jar -d "$T/aar-res/$name" 2>/dev/null || continue
	unzip -qo "$T/aar-res/$name/classes.jar" -d $T/classes || true  # support-v4's own jar is empty
done
rm -f $T/resources.ap_
abs=$(ls $T/aar/com.actionbarsherlock.actionbarsherlock-*.aar)
rm -rf $T/aar-res/abs && unzip -qo "$abs" 'res/*' -d $T/aar-res/abs
aapt package -f -m --auto-add-overlay --extra-packages com.actionbarsherlock \
	-J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-res/abs/res \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ 2>&1 | grep -v iCCP || true
test -f $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mellalor.P2PHD
PROPS
