#!/usr/bin/env bash
# Called by Maven in generate-sources: stages the sources that build, unpacks the AARs
# Maven resolved (their classes onto the class path), and makes R and the resource apk
# with Debian's aapt. Arguments: build directory, framework-res.apk, excluded source paths.
set -euo pipefail
target=$1; framework=$2; shift 2
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

# 1. Sources: src/main/java less the pom's exclude list
rm -rf "$target/staged-src"; mkdir -p "$target/staged-src"
cp -r src/main/java/. "$target/staged-src/"
for pattern in $*; do
  ( cd "$target/staged-src" && shopt -s nullglob && for f in $pattern; do rm -rf "$f"; done )
done

# 2. AARs: classes.jar into target/classes (test-only ones into test-classes), res/ kept for aapt
unpack() { # aar, classes dir
  local aar=$1 dest="$target/aars/$(basename "$1" .aar)"
  if [ ! -f "$dest/.done" ]; then
    rm -rf "$dest"; mkdir -p "$dest"; unzip -q -o "$aar" -d "$dest"
    if [ -d "$dest/res" ]; then
      # aapt v1 can't read three aapt2-only forms: rewrite them in this copy only
      find "$dest/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$dest/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
      find "$dest/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dest/.done"
  fi
  mkdir -p "$2"
  [ -f "$dest/classes.jar" ] && unzip -qq -o "$dest/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  for jar in "$dest"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null; done
  return 0
}
IFS=: read -r -a main_aars < "$target/aars-main.txt" || true
IFS=: read -r -a test_aars < "$target/aars-test.txt" || true
res_args=(); packages=()
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  unpack "$aar" "$target/classes"
  dest="$target/aars/$(basename "$aar" .aar)"
  if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then res_args+=(-S "$dest/res"); fi
  if [ -s "$dest/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  case " ${main_aars[*]} " in *" $aar "*) continue;; esac
  unpack "$aar" "$target/test-classes"
done

# 3. R and the resource apk
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt" "$target/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_"
