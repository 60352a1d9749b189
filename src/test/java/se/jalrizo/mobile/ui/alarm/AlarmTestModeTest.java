package se.jalrizo.mobile.ui.alarm;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.ui.alarm.AlarmSession.*;

import org.junit.Test;

/**
 * The in-app test mode AlarmTest_ReceiveTakeSign: it logs in from the JAD, waits for an alarm,
 * takes it and signs it once the call is finished; the central here assigns and calls by itself.
 */
public class AlarmTestModeTest {

    @Test
    public void receiveTakeSignTestSucceedsAndTheCentralGetsTheSignedAlarm() throws Exception {
        captureLog();
        startCentralWith();
        // The central has to assign and call by itself, because the test mode only takes and signs
        // the alarm.
        central.setAuto(true);
        startApp("TestMode: AlarmTest_ReceiveTakeSign", "TestUser: bertil", "TestPwd: bertil123", "PhoneNumber: " + PHONE,
                "DM80-1: " + centralAddress(), "DM80-2: 127.0.0.1:" + central.getPort2());
        // The alarm is pushed only once the test listens for it, so it can't arrive before the
        // test waits.
        waitForLog("TEST: testReceiveAlarm Waiting for AlarmMessage.", 1, 30000);
        String nr = central.pushAlarm("23101", true, null).nr;
        // The test's own waits run out after 60 s each when a status comes before it listens.
        waitFor("the test's end", () -> logCount("TEST: AlarmTest_ReceiveTakeSign SUCCEEDED") + logCount("TEST: AlarmTest_ReceiveTakeSign FAILED") > 0, 200000);
        assertEquals(0, logCount("TEST: AlarmTest_ReceiveTakeSign FAILED"));
        // The signed alarm reaches the central as a TaskMessage with the reason the test chose,
        // R1.
        assertEquals("R1", post("TaskMessage", nr).get("AlarmReasonID"));
    }
}
