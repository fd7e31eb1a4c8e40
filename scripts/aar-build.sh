#!/usr/bin/env bash
# Android resources and AARs for a plain Maven build (no Gradle, no Android SDK), run by maven-antrun-plugin
# in generate-sources, after maven-dependency-plugin:build-classpath listed the AARs (target/aar/*-aars.txt).
#  - explodes every AAR into target/aar/exploded/, rewriting the few aapt2-only forms in res/ for aapt (v1)
#  - unzips each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes
#    (AARs only the tests bring, e.g. androidx.test:monitor): that is how they get on the class path
#  - merges the libraries' manifests into the app's (scripts/MergeManifests.java)
#  - runs Debian's aapt over src/main/res + every AAR's res/ (app first: it wins) against the API 29
#    framework-res.apk: R.java for the app (final ids), target/aar/R.txt, and target/aar/resources.ap_
#    (compiled manifest + resources.arsc + res/) for Robolectric's binary resources mode
#  - writes each library's R.java (its own symbols, non-final, app values) with scripts/gen-lib-r.awk
# Needs: bash, unzip, awk, sed, aapt + android-framework-res (Debian), java (for MergeManifests.java).
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARDIR="$TARGET/aar"
RDIR="$TARGET/generated-sources/r"
APK="$AARDIR/resources.ap_"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APPRES="$BASEDIR/src/main/res"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# build-classpath writes one line, paths joined by ':'
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN < <(read_list "$AARDIR/main-aars.txt")
mapfile -t ALL < <(read_list "$AARDIR/all-aars.txt")

# <repo>/<group path>/<artifact>/<version>/<artifact>-<version>.aar -> <last group segment>_<artifact>-<version>
aar_dir() { local g=${1%/*/*/*} f=${1##*/}; echo "$AARDIR/exploded/${g##*/}_${f%.aar}"; }

# AARs are built with aapt2; Debian's aapt (v1) wants a few things written the old way
fix_res() {
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)" *> *</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # aapt2 accepts a reference to an id declared later in the file, aapt wants "@+id/" there
  find "$1" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

explode() {
  local aar=$1 dir; dir=$(aar_dir "$aar")
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && fix_res "$dir/res"
    touch "$dir/.stamp"
  fi
}

# classes.jar + libs/*.jar of each AAR -> a class output directory (redone only when the list changes;
# the files extracted last time are deleted first, so a class dropped by a new version does not linger)
unzip_classes() { # dest aar...
  local dest=$1; shift
  local stamp="$dest/.aar-classes.list" files="$dest/.aar-classes.files"
  mkdir -p "$dest"
  if [ -f "$stamp" ] && [ "$(printf '%s\n' "$@")" = "$(cat "$stamp")" ]; then return; fi
  if [ -f "$files" ]; then (cd "$dest" && xargs -d '\n' -r rm -f < "$files"); fi
  : > "$files"
  local aar dir jar
  for aar in "$@"; do
    dir=$(aar_dir "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
      unzip -Z1 "$jar" | grep -v '/$' >> "$files" || true
    done
  done
  printf '%s\n' "$@" > "$stamp"
}

for a in "${ALL[@]}"; do explode "$a"; done

TEST_ONLY=()
for a in "${ALL[@]}"; do
  case " ${MAIN[*]} " in *" $a "*) ;; *) TEST_ONLY+=("$a");; esac
done
unzip_classes "$TARGET/classes" "${MAIN[@]}"
[ ${#TEST_ONLY[@]} -gt 0 ] && unzip_classes "$TARGET/test-classes" "${TEST_ONLY[@]}"

# ---- aapt: -S app first (wins), then AARs in Maven's order (a library before its dependencies) ----
S_ARGS=(-S "$APPRES")
declare -A PKG_RTXT=()   # library package -> its R.txt file(s)
PKGS=()
for a in "${MAIN[@]}"; do
  dir=$(aar_dir "$a")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then S_ARGS+=(-S "$dir/res"); fi
  # a library needs its own R class when its R.txt lists any symbol
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
      [ -n "${PKG_RTXT[$pkg]:-}" ] || PKGS+=("$pkg")
      PKG_RTXT[$pkg]="${PKG_RTXT[$pkg]:-} $dir/R.txt"
    fi
  fi
done

# up to date?  (inputs: manifest, app res, AAR lists, these scripts)
if [ -f "$APK" ] && [ -d "$RDIR" ] && [ -z "$(find "$MANIFEST" "$APPRES" "$AARDIR/main-aars.txt" "$0" "$(dirname "$0")"/gen-lib-r.awk "$(dirname "$0")"/MergeManifests.java -newer "$APK" -print -quit)" ]; then
  echo "aapt: up to date"; exit 0
fi

# the libraries' manifests into the app's (providers, services, Firebase's component registrars, permissions)
LIB_MANIFESTS=()
for a in "${MAIN[@]}"; do
  m="$(aar_dir "$a")/AndroidManifest.xml"; [ -f "$m" ] && LIB_MANIFESTS+=("$m")
done
# android: attributes of the framework aapt compiles against (API 29): newer ones are dropped from library manifests
FW_ATTRS="$AARDIR/framework-attrs.txt"
if [ ! -s "$FW_ATTRS" ] || [ "$FRAMEWORK_RES" -nt "$FW_ATTRS" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$FW_ATTRS"
fi
FRAMEWORK_ATTRS="$FW_ATTRS" "${JAVA:-java}" "$(dirname "$0")/MergeManifests.java" "$AARDIR/AndroidManifest.xml" "$MANIFEST" "${LIB_MANIFESTS[@]}"
MERGED="$AARDIR/AndroidManifest.xml"

rm -rf "$RDIR"; mkdir -p "$RDIR"
echo "aapt: $(( ${#S_ARGS[@]} / 2 )) res dirs; R for $APP_PACKAGE + ${#PKGS[@]} library packages"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MERGED" \
  -I "$FRAMEWORK_RES" \
  "${S_ARGS[@]}" \
  -J "$RDIR" \
  --output-text-symbols "$AARDIR" \
  -F "$APK.tmp"

# every library's R: only its own symbols (as AGP does), values from the app's R.txt
for pkg in "${PKGS[@]}"; do
  out="$RDIR/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" -f "$(dirname "$0")/gen-lib-r.awk" "$AARDIR/R.txt" ${PKG_RTXT[$pkg]} > "$out"
done
# packages whose code reads the app's resources as their own R: the app's R under their name
APP_R="$RDIR/${APP_PACKAGE//.//}/R.java"
for pkg in ${EXTRA_R_PACKAGES:-}; do
  out="$RDIR/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  sed "s/^package [a-z0-9_.]*;/package $pkg;/" "$APP_R" > "$out"
done
mv "$APK.tmp" "$APK"
