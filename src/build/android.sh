#!/bin/sh
# Android build steps that Maven lacks. "unpack": unzip each AAR that maven-dependency-plugin copied
# and put its classes on the class path. "aapt": make R and the resource table that Robolectric
# loads from the app's and the AARs' resources, with Debian's aapt.
set -e
t=target
case "$1" in
unpack)
  mkdir -p $t/classes $t/test-classes
  for f in $t/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    [ -d $t/aar/$n ] && continue
    mkdir -p $t/aar/$n && unzip -qo "$f" -d $t/aar/$n
    case $n in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for j in $t/aar/$n/classes.jar $t/aar/$n/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x "META-INF/*" -d $out >/dev/null
    done
    # aapt 1 does not read some newer resource forms: rewrite them to the older ones
    if [ -d $t/aar/$n/res ]; then
      find $t/aar/$n/res -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      find $t/aar/$n/res -name '*.xml' -path '*layout*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
  done ;;
aapt)
  mkdir -p $t/generated-sources/r
  res="" pkgs=""
  for d in $t/aar/*; do
    [ -d $d/res ] && [ -n "$(ls $d/res)" ] || continue
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ ;;
esac
