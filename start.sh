#!/usr/bin/env bash
# Starts TmMIDlet in MicroEmulator's window together with the stand-ins it talks to:
#   - the DM80 central (stubs/dm80central) on 127.0.0.1:10000 (DM80-2 on 10001), console: the fifo target/central.in;
#   - the Bluetooth door locks and tags (stubs/btdevices) on BlueCove's emulated stack, console: the fifo target/bt.in;
#   - GreenMail on 127.0.0.1:25 for the mailed event log (LogUtil's first relay host is mapped to 127.0.0.1).
# Arguments of the form Name=value are added to the JAD, e.g.
#   ./start.sh TestMode=VisitTest_LoginStartStop TestUser=anna TestPwd=anna123 PhoneNumber=0701234567 DM80-1=127.0.0.1:10000
# Without a display the window opens on a virtual X server (Xvfb, display :99).
set -euo pipefail
cd "$(dirname "$0")"

[ -f target/tmmobile.jar ] && [ -f target/classpath.txt ] && [ -d target/test-classes/dm80central ] \
    || mvn -q -B package -DskipTests

DEPS=$(cat target/classpath.txt)
EMU=${DEPS%%:*}                      # MicroEmulator first: its Connector, not BlueCove's
CP=$EMU:target/classes:target/test-classes:${DEPS#*:}
M2=$(dirname "$(dirname "$(dirname "$(dirname "$(dirname "$EMU")")")")")
BTCP=target/test-classes:target/classes:$(echo "$DEPS" | tr ':' '\n' | grep -E 'bcprov|bluecove' | paste -sd:)

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT

rm -f target/central.in target/bt.in && mkfifo target/central.in target/bt.in
# each fifo is opened read-write, so the console never sees end-of-input when a writer closes it
java -cp "$CP" dm80central.Dm80Central -journal target/dm80-journal.txt <> target/central.in > target/dm80central.log 2>&1 &
pids+=($!)

java -cp "$BTCP" btdevices.BtDevices stubs/btdevices/btdevices.properties <> target/bt.in > target/btdevices.log 2>&1 &
pids+=($!)

if [ "$(id -u)" = 0 ] && ! grep -q 'smtprelay1.telia.com' /etc/hosts; then
    echo '127.0.0.1 smtprelay1.telia.com' >> /etc/hosts
fi
java -Dgreenmail.setup.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -Dgreenmail.verbose \
    -jar "$M2/com/icegreen/greenmail-standalone/2.0.1/greenmail-standalone-2.0.1.jar" > target/greenmail.log 2>&1 &
pids+=($!)

{ cat target/tmmobile.jad; for a in "$@"; do echo "${a%%=*}: ${a#*=}"; done; } > target/run.jad
sleep 2
echo "DM80 central: target/dm80central.log, console: echo help > target/central.in"
echo "Bluetooth devices: target/btdevices.log, console: echo help > target/bt.in"
echo "GreenMail: target/greenmail.log; NFC tag: echo <uid> > nfc-tag.txt"

APP=(java -Dbluecove.stack=emulator -cp "$CP" org.microemu.app.Main --usesystemclassloader
     --propertiesjad target/run.jad se.jalrizo.mobile.TmMIDlet)
if [ -n "${DISPLAY:-}" ]; then
    "${APP[@]}"
else
    echo "No display: the window is on the virtual display :99 (e.g. DISPLAY=:99 import -window root shot.png)"
    Xvfb :99 -screen 0 640x480x24 -nolisten tcp > target/xvfb.log 2>&1 &
    pids+=($!)
    sleep 1
    DISPLAY=:99 "${APP[@]}"
fi
