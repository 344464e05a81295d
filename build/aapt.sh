#!/bin/bash
# Unpacks the AARs that Maven fetched (classes, res) and runs aapt: R.java for the app and each AAR, the resources apk,
# and the test_config.properties through which Robolectric reads them. Called by pom.xml in generate-sources.
set -e
A=target/aar; G=target/generated-sources/r
rm -rf $A/res $A/classes $A/config $G; mkdir -p $A/res $A/classes $A/config/com/android/tools $G
res=(); pk=()
for f in $A/dl/*.aar; do
  d=$A/res/$(basename $f .aar); mkdir -p $d
  unzip -qo $f -d $d classes.jar 'res/*' 'libs/*' AndroidManifest.xml 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $A/classes -x 'META-INF/*' 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $A/classes -x 'META-INF/*' 2>/dev/null || true; done
  # aapt 1 knows no <id> tag, no forward @id/ reference and no format on android: attrs, no attr twice in one styleable: rewrite those
  [ -d $d/res ] && python3 - $d/res <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for n in files:
        f = os.path.join(root, n)
        if not n.endswith('.xml'): continue
        s = t = open(f, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = t.replace('"@id/', '"@+id/')
        t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
        def dedupe(m):
            seen = set()
            def one(a):
                if a.group(1) in seen: return ''
                seen.add(a.group(1)); return a.group(0)
            return re.sub(r'<attr name="([^"]*)"[^>]*?/>', one, m.group(0))
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
        if t != s: open(f, 'w', encoding='utf-8').write(t)
PY
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    res+=(-S $d/res); pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pk[*]}")" -J $G -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $A/resources.ap_
cat > $A/config/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$A/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velretix.contacts
P
