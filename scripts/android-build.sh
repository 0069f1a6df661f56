#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources) from the project's root:
# unpacks the AARs that Maven resolved (their classes go on the class path through target/classes),
# runs Debian's aapt over the app's and the libraries' resources (R classes and target/resources.ap_),
# and writes the hosts file and the TLS keys with which the tests reach the stand-in backend.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()

unpack() { # $1: list of AARs, $2: where their classes go
  [ -f "$1" ] || return 0
  for aar in $(tr ':' ' ' < "$1"); do
    local v=$(dirname "$aar"); local a=$(dirname "$v")
    local d=$t/aar/$(basename "$(dirname "$a")")_$(basename "$a")
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack $t/aars.txt $t/classes
r=("${res[@]}"); p=("${pkgs[@]}")
unpack $t/test-aars.txt $t/test-classes

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${r[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${p[*]}")" -F $t/resources.ap_

# The app's fixed host names resolve to this machine; the backend's certificate is trusted.
echo "127.0.0.1 localhost $(hostname) www.taxi-backend.example www.telemetry.example" > $t/hosts
if [ ! -f $t/truststore.p12 ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.taxi-backend.example -ext SAN=dns:www.taxi-backend.example \
    -keystore $t/server.p12 -storetype PKCS12 -storepass movipdriver -keypass movipdriver
  keytool -exportcert -alias backend -keystore $t/server.p12 -storepass movipdriver -file $t/backend.crt
  keytool -importcert -noprompt -alias backend -file $t/backend.crt \
    -keystore $t/truststore.p12 -storetype PKCS12 -storepass movipdriver
fi
