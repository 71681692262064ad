#!/usr/bin/env bash
# Prepares the Android parts of the build; run by exec-maven-plugin in generate-sources.
#  1. unpacks every AAR listed by maven-dependency-plugin:build-classpath
#       $BUILD_DIR/aar/compile.txt  (compile scope, Maven resolution order)
#       $BUILD_DIR/aar/test.txt     (test-only AARs, e.g. androidx.test:monitor)
#     into $BUILD_DIR/aar/<groupId>_<artifactId>-<version>/  (groupId is needed: android.arch.core:runtime
#     and android.arch.lifecycle:runtime are both runtime-1.1.1.aar)
#  2. unzips each AAR's classes.jar and libs/*.jar into target/classes (compile AARs)
#     or target/test-classes (test-only AARs), which puts them on javac's and surefire's class paths
#  3. runs aapt (aapt1, Debian) over the app's res/ plus every AAR's res/
#     -> $BUILD_DIR/generated-sources/aapt/**/R.java (app R + one R per library package)
#     -> $BUILD_DIR/robolectric/resources.ap_       (resources.arsc + binary XML + manifest + assets)
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
CLASSES_DIR=${CLASSES_DIR:-$BUILD_DIR/classes}
TEST_CLASSES_DIR=${TEST_CLASSES_DIR:-$BUILD_DIR/test-classes}
LOCAL_REPO=${LOCAL_REPO:-$HOME/.m2/repository}

aar_root=$BUILD_DIR/aar
gen=$BUILD_DIR/generated-sources/aapt
out=$BUILD_DIR/robolectric
mkdir -p "$aar_root" "$out" "$CLASSES_DIR" "$TEST_CLASSES_DIR"

unzip_to() {  # unzip_to ARCHIVE DIR
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (mkdir -p "$2" && cd "$2" && jar xf "$1")
  fi
}

# unpack_aars LISTFILE CLASSDIR -> sets array "unpacked" to the unpacked directories, in list order
unpack_aars() {
  local list=$1 classdir=$2 f name dir j rel group artifact version files=()
  unpacked=()
  [ -s "$list" ] || return 0
  IFS=':' read -r -a files < "$list" || true   # the file has no trailing newline
  for f in "${files[@]}"; do
    [ -n "$f" ] || continue
    case "$f" in
      "$LOCAL_REPO"/*)  # <repo>/<group path>/<artifactId>/<version>/<file>.aar
        rel=${f#"$LOCAL_REPO"/}; rel=${rel%/*}              # group/path/artifactId/version
        version=${rel##*/}; rel=${rel%/*}; artifact=${rel##*/}; group=${rel%/*}
        name="${group//\//.}_$artifact-$version" ;;
      *) name="$(basename "$f" .aar)-$(printf %s "$f" | cksum | cut -d' ' -f1)" ;;
    esac
    dir=$aar_root/$name
    if [ ! -f "$dir/.unpacked" ] || [ "$f" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip_to "$f" "$dir"
      touch "$dir/.unpacked"
    fi
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip_to "$j" "$classdir"
    done
    unpacked+=("$dir")
  done
}

unpack_aars "$aar_root/test.txt" "$TEST_CLASSES_DIR"
unpack_aars "$aar_root/compile.txt" "$CLASSES_DIR"
compile_aars=("${unpacked[@]}")
# classes.jar may carry a META-INF/MANIFEST.MF; none is wanted in target/classes
rm -f "$CLASSES_DIR/META-INF/MANIFEST.MF" "$TEST_CLASSES_DIR/META-INF/MANIFEST.MF"

# -S order: the app's res first (highest priority), then the libraries in Maven's
# resolution order (pre-order: each library before its own dependencies).
res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for dir in "${compile_aars[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # A library with a non-empty R.txt may reference its own R class: generate one for it.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case " ${pkgs[*]-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
  fi
done

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

rm -rf "$gen" && mkdir -p "$gen"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$gen" \
  -F "$out/resources.ap_" \
  ${extra[@]+"${extra[@]}"}
