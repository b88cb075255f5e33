#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go into
# target/classes (androidx.test's into target/aar-test-classes, for the tests alone), and
# Debian's aapt links their res/ with the app's into target/resources.ap_ and writes every R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r"
res=()
for aar in "$t"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$t/aar-unpacked/$name"
	unzip -q -o "$aar" -d "$dir"
	dest="$t/classes"
	case "$name" in androidx.test*) dest="$t/aar-test-classes" ;; esac
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--auto-add-overlay \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:info.hoang8f.android.segmented \
	-I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# aapt writes Manifest.java for the C2D permission again; the committed one stays.
rm -f "$t/generated-sources/r/com/evvitia/andrello/Manifest.java"
