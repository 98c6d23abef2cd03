#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and packages the resources with Debian's aapt:
# the libraries' R classes go to target/generated-sources/r, the resource table to
# target/resources.ap_ (read by Robolectric). Run by maven-antrun in generate-sources.
set -euo pipefail
basedir=$1 target=$2 framework=$3
rdir=$target/generated-sources/r
rm -rf "$target/aar" "$rdir"
mkdir -p "$target/aar" "$rdir" "$target/classes" "$target/test-classes"
res_args=() packages=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$target/aar/$name" ] && continue
    dir=$target/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$rdir" -F "$target/resources.ap_"
# The app's own R is the hand-written src/main/java/lol/serviceme/babelchat/R.java.
rm -f "$rdir/lol/serviceme/babelchat/R.java"
