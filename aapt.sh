#!/bin/bash
# Compiles the app's resources and those of its AndroidX aars with Debian's aapt (R.java and target/resources.ap_
# for Robolectric), and unpacks each aar's classes into target/classes.
set -e
cd target
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res/values" ]; then
        find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res[@]}" -A ../src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
printf 'android_resource_apk=%s/resources.ap_\nandroid_custom_package=com.la.openvpn\n' "$PWD" \
    > test-classes/com/android/tools/test_config.properties
