#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars-*.txt), puts their classes on the class paths
# (test-only ones in target/test-aar-classes, which surefire adds) and runs aapt over the app's res and theirs, making R and target/resources.ap_.
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-aar-classes"

unpack() { # aar, classes folder
    local dir=$aars/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        # aapt1 does not read aapt2's <id name="x"/> shorthand.
        if [ -d "$dir/res/values" ]; then
            sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$dir"
}

res=(-S src/main/res)
packages=()
IFS=: read -ra main <<< "$(cat "$target/aars-main.txt")"
for aar in "${main[@]}"; do
    [ -n "$aar" ] || continue
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
IFS=: read -ra test <<< "$(cat "$target/aars-test.txt")"
for aar in "${test[@]}"; do
    [ -n "$aar" ] || continue
    case ":$(cat "$target/aars-main.txt"):" in *":$aar:"*) continue ;; esac
    unpack "$aar" "$target/test-aar-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
