#!/usr/bin/env bash
# The start: runs the DMS app under Robolectric with its stand-in hosts (see README, "Run the app").
#   stubs/start.sh [--new] [--boot] [SECONDS]  runs the app for SECONDS (0 or none: until target/start/stop
#                             appears or Ctrl-C), one boot of the device kept in target/start/device; --new: a new
#                             device; --boot: started by BOOT_COMPLETED, with no screen of the app opened
#   stubs/start.sh broker     starts only the MQTT broker stand-in (DmsStartTest calls it)
#   stubs/start.sh stop       stops that broker
# The broker is Debian's mosquitto on loopback with TLS and a user and password: its certificate is the
# stand-in server's (made by the build with keytool in target/stub-tls, host name dms-stub.test, which the
# app's JVM trusts through its trust store), its key taken out with openssl, its password file made with
# mosquitto_passwd; it listens on the port and the next (a second broker URL for the app). It logs every connection and subscription to target/start/broker.log.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/start
tls=target/stub-tls
port=${DMS_MQTT_PORT:-18883}
user=dms-device
password=dms-stub

stop_broker() {
    if [ -f "$work/broker.pid" ]; then
        kill "$(cat "$work/broker.pid")" 2>/dev/null || true
        rm -f "$work/broker.pid"
    fi
}

start_broker() {
    stop_broker
    mkdir -p "$work"
    openssl pkcs12 -in "$tls/server.p12" -passin pass:dms-stub -nocerts -nodes -out "$work/broker.key" 2>/dev/null
    openssl pkcs12 -in "$tls/server.p12" -passin pass:dms-stub -nokeys -out "$work/broker.pem" 2>/dev/null
    rm -f "$work/passwd" "$work/broker.log"
    touch "$work/passwd"
    mosquitto_passwd -b "$work/passwd" "$user" "$password"
    chmod 600 "$work/passwd" "$work/broker.key"
    cat > "$work/broker.conf" <<EOF
user root
per_listener_settings false
allow_anonymous false
password_file $PWD/$work/passwd
persistence false
listener $port 127.0.0.1
certfile $PWD/$work/broker.pem
keyfile $PWD/$work/broker.key
listener $((port + 1)) 127.0.0.1
certfile $PWD/$work/broker.pem
keyfile $PWD/$work/broker.key
log_dest file $PWD/$work/broker.log
log_type all
pid_file $PWD/$work/broker.pid
EOF
    "$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c "$work/broker.conf" -d </dev/null >"$work/broker.out" 2>&1
    for _ in $(seq 50); do
        grep -q "listen socket on port $port" "$work/broker.log" 2>/dev/null && [ -f "$work/broker.pid" ] && return 0
        sleep 0.1
    done
    echo "mosquitto did not start, see $work/broker.log" >&2
    return 1
}

case "${1:-0}" in
    broker) start_broker ;;
    stop) stop_broker ;;
    *)
        boot=false
        while [ "${1:-}" = --new ] || [ "${1:-}" = --boot ]; do
            [ "$1" = --new ] && rm -rf "$work/device"
            [ "$1" = --boot ] && boot=true
            shift
        done
        rm -f "$work/stop"
        trap stop_broker EXIT
        # The build's test configuration puts the device's shell stand-ins (stubs/shell) first on PATH.
        mvn -B -q test -Dtest=DmsStartTest -Ddms.start.seconds="${1:-0}" -Ddms.start.boot=$boot
        ;;
esac
