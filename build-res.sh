#!/bin/bash
# Run by Maven before compiling: unpacks the AARs (the app's and Robolectric's; their classes go into target/classes),
# builds the resources apk and the libraries' R classes with Debian's aapt, and makes the stand-in server's key
# (TLS and APK signing) and the signed assistant.apk that the stand-in serves as the update.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'; done
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.apk
rm gen/com/example/assistant/R.java
javac -nowarn -d classes $(find gen -name R.java)
[ -f server.p12 ] || keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass assistant -alias server \
  -keyalg RSA -validity 3650 -dname CN=assistant-server.example -ext SAN=dns:assistant-server.example
apksigner sign --ks server.p12 --ks-pass pass:assistant --v1-signing-enabled false --v4-signing-enabled false \
  --out assistant.apk app.apk
