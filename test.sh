#!/bin/bash
# Builds and runs every test, in the LAN of lan.sh: the tests' JVM in em-phone, the LAN scan's
# devices in em-device. Needs root, iproute2, aapt.
cd "$(dirname "$0")"
bash lan.sh up || exit 1
trap 'bash lan.sh down' EXIT
mvn -B test -Dtest.jvm="$PWD/target/netns/bin/java" -Dlan.device=em-device -Dlan.phone.ip=10.77.0.1 -Dlan.device.ip=10.77.0.2 "$@"
