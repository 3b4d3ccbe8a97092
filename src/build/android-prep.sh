#!/bin/bash
# Android build steps Maven has no plugin for (no Gradle, no Android SDK):
#  1. expand each .aar copied by maven-dependency-plugin into a folder of the same name
#  2. put each AAR's classes.jar + libs/*.jar into the main or test aar-classes folder
#  3. link app + AAR resources with Debian's aapt (v1): R.java for the app and every AAR package,
#     plus the resource apk that Robolectric loads
# Usage: android-prep.sh <manifest> <app res> <assets> <main aar dir> <test aar dir>
#                        <main aar classes dir> <test aar classes dir> <R.java out dir> <apk out>
# The AAR classes must not go into target/classes: kotlinc cannot resolve nested classes
# (e.g. RecyclerView.LayoutManager) found in its own -d output directory.
set -euo pipefail
manifest=$1; appres=$2; assets=$3; mainaars=$4; testaars=$5; classes=$6; testclasses=$7; gen=$8; apk=$9
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

expand() {  # <aar dir> <class output dir>
  local dir=$1 out=$2 f d j
  rm -rf "$out"; mkdir -p "$out"
  shopt -s nullglob
  for f in "$dir"/*.aar; do
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # AAPT2 accepts <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"   # keep META-INF/*.kotlin_module: kotlinc needs them
}
expand "$mainaars" "$classes"
expand "$testaars" "$testclasses"

args=(-S "$appres")      # first -S wins on conflicts: app resources override library ones
pkgs=()
for d in "$mainaars"/*/; do
  [ -d "$d/res" ] || [ -s "$d/R.txt" ] || continue      # no resources: no R class needed
  [ -d "$d/res" ] && args+=(-S "$d/res")
  # the AAR's code reads its resources through <its manifest package>.R
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -A "$assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$apk"
echo "android-prep: $(( ${#args[@]} / 2 )) res dirs linked, R.java for $(( ${#pkgs[@]} + 1 )) packages, $apk"
