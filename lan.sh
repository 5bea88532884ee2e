#!/bin/bash
# A small LAN of our own, so that nothing reaches the machine's network: network namespace
# em-phone (10.77.0.1, where the app's JVM runs) and em-device (10.77.0.2, the devices), joined
# by a veth pair. "up" makes it and the wrapper target/netns/bin/java that runs java in em-phone
# (for surefire's -Dtest.jvm); "down" ends every process in it and removes it. Needs root, iproute2.
cd "$(dirname "$0")"
PHONE=em-phone DEVICE=em-device
for ns in $PHONE $DEVICE; do
	ip netns pids $ns 2>/dev/null | xargs -r kill -9
	ip netns del $ns 2>/dev/null
done
[ "$1" = up ] || exit 0
set -e
ip netns add $PHONE
ip netns add $DEVICE
ip link add em-phone0 netns $PHONE type veth peer name em-device0 netns $DEVICE
ip -n $PHONE addr add 10.77.0.1/24 dev em-phone0
ip -n $DEVICE addr add 10.77.0.2/24 dev em-device0
for ns in $PHONE $DEVICE; do
	ip -n $ns link set lo up
done
ip -n $PHONE link set em-phone0 up
ip -n $DEVICE link set em-device0 up
mkdir -p target/netns/bin
printf '#!/bin/sh\nexec ip netns exec %s %s "$@"\n' $PHONE "$(readlink -f "$(command -v java)")" > target/netns/bin/java
chmod +x target/netns/bin/java
