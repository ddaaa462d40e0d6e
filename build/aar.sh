#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of every AAR that Maven copied to
# target/aars onto the class path (test libraries into test-classes), links the app's resources with
# the libraries' through Debian's aapt into target/ilia.ap_, writes the libraries' R classes, checks
# that the app's table keeps the ids of the given R.java, and tells Robolectric where it all is.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r
stamp=$work/.done
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resdirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$stamp" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    case "$name" in
      androidx.test*|*ui-test*) out=$target/test-classes ;;
      *) out=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then
      # Debian's framework table is Android 10's: drop what only newer platforms define.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|2[6-9]\)' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E -e '/android:(lStar|fontVariationSettings|ttcIndex)/d' -e 's|<id name="([^"]*)" */>|<item name="\1" type="id"/>|' {} +
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then resdirs+=(-S "$dir/res"); fi
done
touch "$stamp"

rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^ir\.alrenix\.ilia$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$gen" -F "$target/ilia.ap_"
# The given R.java stays the app's R: the linked table must give each of its names the same id.
python3 - "$base/src/main/java/ir/alrenix/ilia/R.java" "$gen/ir/alrenix/ilia/R.java" <<'EOF'
import re, sys
def ids(path):
    text, out, kind = open(path).read(), {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 16)
    return out
given, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: {hex(v)} != {hex(linked.get(k, 0))}" for k, v in given.items() if linked.get(k) != v]
if bad: sys.exit("resource ids differ from R.java:\n" + "\n".join(bad))
EOF
rm "$gen/ir/alrenix/ilia/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/ilia.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=ir.alrenix.ilia
EOF
