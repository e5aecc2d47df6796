#!/usr/bin/env bash
# Developer check, safe to run in parallel: regenerates R into a temp dir and compiles every main
# source (plus stubs/ and src/test with --tests) without touching target/.
# Needs one `mvn -q generate-sources` first (for the unpacked AARs and target/classpath.txt).
# Usage: bash build/check.sh [--tests] [grep-pattern-for-error-lines]
#        bash build/check.sh --run TestClass [TestClass...]   (compiles all, runs those JUnit classes under Robolectric)
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd); cd "$root"
tmp=$(mktemp -d /tmp/check.XXXXXX); trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/r" "$tmp/out/com/android/tools"
res_args=(); pkgs="com.galrelin.common.networking"
for dir in target/aar-unpacked/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
if ! aapt package -f -m --auto-add-overlay -J "$tmp/r" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
     "${res_args[@]}" --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/resources.ap_" > "$tmp/aapt.log" 2>&1; then
  echo "AAPT FAILED"; cat "$tmp/aapt.log"; exit 1
fi
cp=$(tr ':' '\n' < target/classpath.txt | grep -v '\.aar$' | paste -sd: -)
for j in target/aar-unpacked/*/classes.jar target/aar-unpacked/*/libs/*.jar; do [ -f "$j" ] && cp="$cp:$j"; done
find src/main/java "$tmp/r" -name '*.java' > "$tmp/files"
mode=check
case "${1:-}" in --tests) mode=tests; shift;; --run) mode=run; shift;; esac
[ "$mode" != check ] && find stubs src/test/java -name '*.java' >> "$tmp/files" 2>/dev/null
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 -source 8 -target 8 -cp "$cp" -d "$tmp/out" @"$tmp/files" > "$tmp/javac.log" 2>&1
grep -E '^src/|^stubs/|^/' "$tmp/javac.log" | grep -E ': error:' > "$tmp/errors" || true
echo "$(wc -l < "$tmp/errors") errors in $(cut -d: -f1 "$tmp/errors" | sort -u | wc -l) files"
if [ "$mode" = run ]; then
  [ -s "$tmp/errors" ] && { head -60 "$tmp/javac.log"; exit 1; }
  cp -r src/test/resources/. "$tmp/out/"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.galrelin.nitroxbuddy\n' \
    "$tmp/resources.ap_" "$root/src/main/AndroidManifest.xml" "$root/src/main/assets" > "$tmp/out/com/android/tools/test_config.properties"
  java -Drobolectric.usePreinstrumentedJars=false -cp "$tmp/out:$cp" org.junit.runner.JUnitCore "$@"
  exit $?
fi
if [ -n "${1:-}" ]; then grep -A2 -E "$1" "$tmp/javac.log" | grep -v '^--$' | head -400; fi
