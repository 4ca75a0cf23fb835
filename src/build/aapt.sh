#!/bin/bash
# Run by Maven (pom.xml) before compiling: unpacks each AAR that maven-dependency-plugin
# copied into target/aar, puts its classes on the class path, and links the app's res with
# the AARs' res by Debian's aapt into the resource apk that Robolectric reads, writing the
# libraries' R classes. The app keeps its own committed R.java, whose ids
# res/values/public.xml pins.
set -euo pipefail
target=$(cd "$1" && pwd)
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt knows ids declared as <item type="id">, not as <id>
        find "$dir/res" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/weblive.apk" -m -J "$target/generated-sources/r"
rm "$target/generated-sources/r/com/draretix/weblive/R.java"
