#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Inputs: AARs copied by maven-dependency-plugin
#   target/aar/main/*.aar  (compile+runtime scope)   target/aar/test/*.aar (test-only scope)
# 1. unpacks each AAR, puts classes.jar (+ libs/*.jar) contents into target/classes (test ones into target/test-classes)
# 2. aapt 1: app res + every AAR's res -> target/resources.ap_, R.java for each library package
# 3. drops aapt's R for the app package (the hand-written one is kept) after checking the hand ids match
# 4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1 TARGET=$2 PKG=$3 FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
GEN=$TARGET/generated-sources/aapt
cd "$BASE"
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "android-res.sh: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir with *.aar, $2 = classes output dir
  local aar d
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    # aapt 1 cannot read some aapt2-era value syntax found in AARs: normalise it
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g' {} +
      # aapt 1 rejects forward references (@id/x before @+id/x): declare every referenced id up front
      ids=$(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$d/res" --include='*.xml' | sed -E 's#"@id/(.*)"#\1#' | sort -u || true)
      if [ -n "$ids" ]; then mkdir -p "$d/res/values"
        { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } \
          > "$d/res/values/aapt1-ids.xml"
      fi
    fi
  done
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
  return 0
}
unpack "$TARGET/aar/main" "$TARGET/classes"
unpack "$TARGET/aar/test" "$TARGET/test-classes"

# resource dirs (app first = highest priority) and library packages that have an R (non-empty R.txt)
RES_ARGS=(-S src/main/res)
EXTRA=()
for d in "$TARGET"/aar/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
done
EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/aapt"
# the API 29 framework that aapt 1 builds against has no foregroundServiceType "microphone" (API 30):
# aapt gets the manifest without that attribute; Robolectric and devices read the real one
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$TARGET/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$TARGET/aapt/AndroidManifest.xml" "${RES_ARGS[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I "$FRAMEWORK" --extra-packages "$EXTRA_JOINED" \
  -J "$GEN" -F "$TARGET/resources.ap_"

# the app's R: keep the hand-written one; fail if any hand id differs from what aapt assigned
APP_R_DIR=$GEN/${PKG//.//}
HAND_R=src/main/java/${PKG//.//}/R.java
ids() { # class.field=0x... from an R.java (hand-written or aapt's)
  awk '/class [A-Za-z_]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") { c=$(i+1); sub(/\{.*/,"",c) } }
       /int +[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ { s=$0; sub(/.*int +/,"",s); gsub(/[ ;]/,"",s); print c"."tolower(s) }' "$1" | sort
}
mkdir -p "$TARGET/aapt"
mv "$APP_R_DIR/R.java" "$TARGET/aapt/app-R.java.generated"
if [ -f "$HAND_R" ]; then
  # only resources that res/ defines are compared: R.java also names some that no job uses
  MISMATCH=$(awk -F= 'NR == FNR { g[$1] = $2; next } ($1 in g) && g[$1] != $2' \
    <(ids "$TARGET/aapt/app-R.java.generated") <(ids "$HAND_R"))
  if [ -n "$MISMATCH" ]; then
    echo "android-res.sh: hand-written R ids not matching aapt's (fix res/values/public.xml):" >&2
    echo "$MISMATCH" | head -50 >&2; exit 1
  fi
fi

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: $(ls "$TARGET"/aar/main/*.aar | wc -l) main AARs, $(ls "$TARGET"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, ${#EXTRA[@]} library R packages, resources -> $TARGET/resources.ap_"
