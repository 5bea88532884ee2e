#!/bin/bash
# Builds and runs every test inside a small LAN of our own: network namespace em-phone (the
# tests' JVM, the "phone") and em-device (the LAN scan's devices), joined by a veth pair on
# 10.77.0.0/24. Nothing reaches the machine's own network. Needs root, iproute2, aapt.
set -e
cd "$(dirname "$0")"
PHONE=em-phone DEVICE=em-device
cleanup() {
	for ns in $PHONE $DEVICE; do
		ip netns pids $ns 2>/dev/null | xargs -r kill -9
		ip netns del $ns 2>/dev/null || true
	done
}
cleanup
trap cleanup EXIT
ip netns add $PHONE
ip netns add $DEVICE
ip link add em-phone0 netns $PHONE type veth peer name em-device0 netns $DEVICE
ip -n $PHONE addr add 10.77.0.1/24 dev em-phone0
ip -n $DEVICE addr add 10.77.0.2/24 dev em-device0
for ns in $PHONE $DEVICE; do ip -n $ns link set lo up; done
ip -n $PHONE link set em-phone0 up
ip -n $DEVICE link set em-device0 up
# surefire's forked JVM: a wrapper named java that runs it inside the phone's namespace
mkdir -p target/netns/bin
JAVA="$(readlink -f "$(command -v java)")"
printf '#!/bin/sh\nexec ip netns exec %s %s "$@"\n' $PHONE "$JAVA" > target/netns/bin/java
chmod +x target/netns/bin/java
mvn -B test -Dtest.jvm="$PWD/target/netns/bin/java" -Dlan.device=$DEVICE -Dlan.phone.ip=10.77.0.1 -Dlan.device.ip=10.77.0.2 "$@"
