#!/bin/bash
# Makes R (final ids) and the resource apk from src/main/res and the AARs' res with Debian's aapt,
# puts the AARs' classes on the class path (target/classes) and tells Robolectric where both are.
set -euo pipefail
T=target; GEN=$T/generated-sources/r
mkdir -p $T/classes $GEN $T/test-classes/com/android/tools
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$a")
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && (cd $T/classes && jar xf "$OLDPWD/$j"); done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt v1 dialect: <id name=x/> -> <item type="id" .../>; no format= on android: attrs; forward id refs
    find "$d"res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d"res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d"res)
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $GEN -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garneno.gpsfind
P
