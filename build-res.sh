#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every unpacked AAR into
# target/classes and has Debian's aapt make the R classes and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
	aar="${file%.aar}/"
	[ -d "$aar" ] || unzip -qo "$file" -d "$aar"
	for jar in "$aar"classes.jar "$aar"libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
	done
	[ -d "$aar"res ] && res_args+=(-S "$aar"res)
	pkg=$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | cut -d'"' -f2)
	packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
	--auto-add-overlay --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The HTTPS stand-in server's self-signed certificate, and a trust store holding it for the runs.
if [ ! -f "$target/stub-trust.p12" ]; then
	keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver \
		-ext SAN=dns:api.pwnedpasswords.com,dns:cloud-functions.example \
		-keystore "$target/stub-server.p12" -storetype PKCS12 -storepass changeit -noprompt
	keytool -exportcert -alias stubserver -keystore "$target/stub-server.p12" -storepass changeit -file "$target/stub-server.cer"
	keytool -importcert -alias stubserver -file "$target/stub-server.cer" -keystore "$target/stub-trust.p12" \
		-storetype PKCS12 -storepass changeit -noprompt
fi
