/*
 * Runs a local SMTP server with GreenMail on port 25, with authentication off. The app sends its
 * event log by mail after a long key press and a confirmation. Two mails must land in two separate
 * inboxes and carry the settings, device data and a marker logged before sending. The app's mail
 * host has to resolve to loopback for its mail to arrive here, and the first assertion checks that
 * before any server starts.
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static se.jalrizo.mobile.AppHarness.*;

import java.net.InetAddress;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.kalmeo.kuix.core.KuixCanvas;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.ui.Texts;

/**
 * The event-log mail goes to LogUtil's first relay, smtprelay1.telia.com, which /etc/hosts maps to
 * 127.0.0.1 (.ci/run adds the line); GreenMail answers there on port 25.
 */
public class MailEventLogTest {

    private GreenMail greenMail;

    @After
    public void stopMailServer() {
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    @Test
    public void holdingNineAndAnsweringYesMailsSettingsDeviceDataAndLogToBothRecipients() throws Exception {
        // Checked first: unmapped, the app would mail the real relay
        assertTrue("smtprelay1.telia.com must map to 127.0.0.1 in /etc/hosts (.ci/run adds it)",
                InetAddress.getByName("smtprelay1.telia.com").isLoopbackAddress());
        // Authentication is disabled so the app's mail is accepted without credentials.
        greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        try {
            greenMail.start();
        } catch (RuntimeException e) {
            fail("GreenMail can't listen on 127.0.0.1:25 (run as root, and nothing else on port 25): " + e);
        }

        startApp();
        // The first central address stored here is what the mail body is expected to show.
        saveSettings(PHONE, "127.0.0.1:10000", "127.0.0.1:10001");
        // A distinct marker line lets the body check find this log entry.
        EventLog.add("mail test marker 4711");

        longKey(KuixCanvas.KUIX_KEY_0 << 9);
        waitFor("the confirmation", () -> popupText().contains(Texts.ALERT_SEND_LOG_CONFIRMATION));
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);

        // Waits up to 30 s for two messages, one per recipient.
        assertTrue("no mail arrived", greenMail.waitForIncomingEmail(30000, 2));
        // The sending alert closing shows the app has finished the send.
        waitFor("the sending alert to close", () -> popupCount() == 0);
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals(1, inboxCount("developer@vendor.example"));
        assertEquals(1, inboxCount("support@company.example"));
        // Only the first mail's body is checked; in it the address is followed by a <BR/> line
        // break.
        String body = GreenMailUtil.getBody(mails[0]);
        assertTrue(body, body.contains("DM80-1: 127.0.0.1:10000<BR/>"));
        assertTrue(body, body.contains("Phone No: " + PHONE));
        assertTrue(body, body.contains("Application Version: 1.0.0"));
        assertTrue(body, body.contains("Platform: MicroEmulator"));
        assertTrue(body, body.contains("mail test marker 4711"));
    }

    /**
     * Looks up the GreenMail user for the address and counts the messages in that user's inbox.
     */
    private int inboxCount(String address) throws Exception {
        return greenMail.getManagers().getImapHostManager()
                .getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessageCount();
    }
}
