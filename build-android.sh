#!/bin/bash
# Puts the AARs' classes on the class path and makes R and the resource package with Debian's aapt.
set -e
T=target
rm -rf $T/aarx $T/gen && mkdir -p $T/aarx $T/gen $T/ids/values $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aar/test/*.aar; do
  n=$(basename "$f" .aar) d=$T/aarx/$(basename "$f" .aar) out=$T/test-classes
  unzip -qo "$f" -d "$d"
  [ -e $T/aar/main/$n.aar ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qqo "$j" -d $out -x 'META-INF/*'; done
  if [ $out = $T/classes ] && [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g;
      s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    res+=(-S "$d/res") pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aarx/*/res src/main/res | sort -u |
  sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > $T/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/ids \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.zenrenix.taxophone\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
