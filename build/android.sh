#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin; see pom.xml).
#   explode: unpacks every AAR on the class paths into target/aar or target/aar-test,
#            patches what aapt v1 can't read, collects every @+id into generated-res.
#   finish:  puts the AAR classes (and the relocated legacy jar) into target/classes
#            and target/aar-test-classes, then runs aapt: R.java for the app and each
#            library package with resources, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
LEGACY="expandablerecyclerview-2.1.1 library-3.4.0"   # relocated by jarjar (pom.xml)

main_aars() { tr ':' '\n' < $T/cp-main.txt | grep '\.aar$' || true; }
test_aars() { tr ':' '\n' < $T/cp-test.txt | grep '\.aar$' | grep -vxF -f <(main_aars) || true; }

explode() {
  command -v aapt >/dev/null || { echo "aapt not on PATH: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f $FRAMEWORK ] || { echo "$FRAMEWORK missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  # a changed dependency list wipes everything derived from the old AARs
  if ! cmp -s $T/cp-test.txt $T/aar.done 2>/dev/null; then
    rm -rf $T/aar $T/aar-test $T/aar-test-classes $T/classes $T/generated-sources/r $T/*.ap_
  fi
  for kind in main test; do
    dir=$T/aar; [ $kind = test ] && dir=$T/aar-test
    ${kind}_aars | while read -r aar; do
      out=$dir/$(basename "$aar" .aar)
      [ -d "$out" ] && continue
      mkdir -p "$out.tmp" && (cd "$out.tmp" && jar xf "$aar") && mv "$out.tmp" "$out"
      if [ -d "$out/res/values" ]; then
        # aapt v1: no <id> tag, no format on android: attrs in styleables
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
                   s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g;
                   s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$out"/res/values/*.xml
      fi
    done
  done
  cp $T/cp-test.txt $T/aar.done
  # aapt v1 can't resolve @id/x before @+id/x: declare every id up front
  mkdir -p $T/generated-res/values
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    { find src/main/res $T/aar/*/res -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \
        | xargs grep -ohE '@\+id/[A-Za-z0-9_]+' || true; } | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'; } > $T/ids.tmp
  cmp -s $T/ids.tmp $T/generated-res/values/aapt1-ids.xml || cp $T/ids.tmp $T/generated-res/values/aapt1-ids.xml
}

finish() {
  mkdir -p $T/classes $T/aar-test-classes
  if [ ! -f $T/classes/.aar-classes ]; then
    for d in $T/aar/*/; do
      case " $LEGACY " in *" $(basename "$d") "*) continue;; esac
      for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && (cd $T/classes && jar xf "../../$j"); done
    done
    (cd $T/classes && jar xf ../jetified-legacy.jar)
    for d in $T/aar-test/*/; do
      for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && (cd $T/aar-test-classes && jar xf "../../$j"); done
    done
    rm -rf $T/classes/META-INF
    touch $T/classes/.aar-classes
  fi
  # aapt, unless the resource package is newer than every input
  ap=$T/bibleme.ap_
  if [ -f $ap ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res src/main/assets $T/generated-res $T/aar -newer $ap -print -quit 2>/dev/null)" ]; then
    return
  fi
  args=(); pkgs=()
  for d in $(ls -d $T/aar/*/res | sort); do
    args+=(-S "$d")
    pkgs+=("$(grep -o 'package="[^"]*"' "${d%res}AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S $T/generated-res "${args[@]}" "${assets[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r -F $ap.tmp --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  mv $ap.tmp $ap
}

"$1"
