#!/usr/bin/env bash
# Build step of the app: AAR classes onto the class path, then R.java and the packaged resources with aapt.
# Run by exec-maven-plugin (phase generate-sources) from the project directory.
# 1) installs aapt + framework-res (API 29) from Debian if missing,
# 2) unzips every AAR Maven resolved (listed by dependency:build-classpath) and puts its
#    classes on the class path: main AARs into target/classes, test-only AARs (Robolectric's
#    androidx.test:monitor) into target/test-classes,
# 3) runs aapt once: R.java for the app + every library package, and target/resources.ap_
#    (the packaged resources Robolectric's binary resource mode loads).
set -euo pipefail
T=${1:-target}   # the build directory (pom: ${project.build.directory})
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
EXTRA_OWN_PACKAGES="com.norterix"   # other packages of the app that use an unqualified R

if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "[android-prep] installing aapt and android-framework-res with apt-get"
  export DEBIAN_FRONTEND=noninteractive
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack_jars() { # $1 = unpacked AAR dir, $2 = destination class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  return 0
}

# target/aar/{main,test}.classpath: the AAR files Maven resolved, written by
# dependency:build-classpath in class path order (dependents before their dependencies);
# an AAR earlier in the list wins a resource clash.
read_list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }
res_args=(); pkgs=()
while read -r aar; do
  d="$T/aar/main/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  unpack_jars "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    # AAR resources are written for aapt2; two of its shorthands trip Debian's aapt (aapt1):
    # <id name="x"/> (lifecycle 2.3+, savedstate 1.1+) and a format on a reference to an
    # android: attr inside a declare-styleable (constraintlayout 2.x). Rewrite both.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;' {} +
    # aapt1 also rejects a forward reference "@id/x" to an id declared later in the file.
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res_args+=(-S "$d/res")
  fi
  # libraries whose code uses their own R class have a non-empty R.txt
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done < <(read_list "$T/aar/main.classpath")
while read -r aar; do
  grep -qF "$aar" "$T/aar/main.classpath" && continue   # already on the main class path
  d="$T/aar/test/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'libs/*' -d "$d" 2>/dev/null || true
  unpack_jars "$d" "$T/test-classes"
done < <(read_list "$T/aar/test.classpath")

extra=$(printf '%s\n' $EXTRA_OWN_PACKAGES "${pkgs[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
