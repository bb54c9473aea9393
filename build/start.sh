#!/usr/bin/env bash
# The start (README): the stand-in servers on loopback, then the app under Robolectric from its launcher activity.
cd "$(dirname "$0")/.."
method=0; args=()
for a in "$@"; do case $a in --method=*) method=${a#--method=} ;; *) args+=("$a") ;; esac; done
s=stubs/server/settings
mkdir -p target
java stubs/server/LoginServer.java 8443 stubs/certs/server.p12 changeit --method "$method" > target/login-server.log 2>&1 &
java stubs/server/MonitoringServer.java 9003 --pro $s/pro.xml --loneworker $s/loneworker.xml --menu $s/menu.xml \
    --mdm $s/mdm.xml --scales $s/scales.xml > target/monitoring-server.log 2>&1 &
mosquitto -c stubs/mosquitto/mosquitto.conf > target/mosquitto.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -q test-compile exec:exec@start -Dstart="LoginServer=127.0.0.1:8443 ${args[*]}"
echo "monitoring server stand-in received:"; grep -a . target/monitoring-server.log | tail -20
