#!/bin/sh
# Run by Maven with the aar files: unpacks each into target/classes and makes R and target/res.apk with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/r
res="" packages=""
for aar in "$@"; do
  dir=$PWD/target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ ! -f "$dir/classes.jar" ] || (cd target/classes && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt 10 reads neither <id> tags nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $dir/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res --extra-packages "${packages#:}" -J target/r -F target/res.apk
# Core's code reads ColorStateListItem_android_lStar, which aapt left out with the attribute.
find target/r -name R.java -exec sed -i 's/\(ColorStateListItem_lStar=\)\([0-9]*\);/&\npublic static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -d target/classes $(find target/r -name R.java)
