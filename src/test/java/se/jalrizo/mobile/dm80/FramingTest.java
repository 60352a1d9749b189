package se.jalrizo.mobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import dm80central.CentralConnection;
import dm80central.CentralData;
import dm80central.Xml;
import se.jalrizo.mobile.AppHarness;
import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.dm80.data.Team;
import se.jalrizo.mobile.dm80.data.TesListItem;
import se.jalrizo.mobile.util.Base64InputStream;
import se.jalrizo.mobile.util.GZIPInputStream;
import se.jalrizo.mobile.util.SttCipher;

/** The central's replies decoded the way Dm80Client's reader does: frame, Base64, cipher, gzip, XML. */
public class FramingTest {

    private static byte[] frame(String xml) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(xml.getBytes("UTF-8"));
        gz.close();
        String text = java.util.Base64.getEncoder().encodeToString(SttCipher.EncryptMessage(zipped.toByteArray()));
        return ("\u0002" + text + "\u0003").getBytes("US-ASCII");
    }

    private static SttXmlParser open(Dm80Client.SttStartStopStream frames) throws Exception {
        frames.waitForMessageStart();
        return new SttXmlParser(new GZIPInputStream(new SttCipher.InputStream(new Base64InputStream(frames))));
    }

    @Test
    public void twoFramesInOneStreamDecodeToTheirDataResponses() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write("noise".getBytes());
        wire.write(frame("<?xml version=\"1.0\"?><DataResponse><TESList><Value>SERVICELIST</Value>"
                + "<Item><ID>1</ID><Text>Dusch</Text></Item><Item><ID>2</ID><Text>Städ &amp; tvätt</Text></Item></TESList>"
                + "<TeamList><PersonnelID>P1</PersonnelID><Team><TeamID>T1</TeamID><Name>Norr</Name></Team></TeamList>"
                + "<Unknown><Deep>x</Deep></Unknown></DataResponse>"));
        wire.write(frame("<DataResponse></DataResponse>"));
        Dm80Client.SttStartStopStream frames = new Dm80Client.SttStartStopStream(new ByteArrayInputStream(wire.toByteArray()));

        SttXmlParser first = open(frames);
        first.nextTag();
        Vector both = (Vector) first.parseDataResponse();
        assertEquals(2, both.size());
        Vector services = (Vector) both.elementAt(0);
        assertEquals("Städ & tvätt", ((TesListItem) services.elementAt(1)).itemText);
        Team team = (Team) ((Vector) both.elementAt(1)).elementAt(0);
        assertEquals("T1", team.id);
        assertEquals("Norr", team.name);

        SttXmlParser second = open(frames);
        second.nextTag();
        assertNull(second.parseDataResponse());
    }

    /** The phone's client on a link whose central end the test writes by hand. */
    private static final class Link {
        final Vector errors = new Vector();
        final Dm80Client phone = new Dm80Client(new Dm80Client.IDm80ClientListener() {
            public void dm80ClientError(String message, Throwable e) {
                errors.addElement(message);
            }
            public void dm80ClientConnecting() {
            }
            public void dm80ConnectionAttemptFailed(int attemptCount) {
            }
            public void dm80ClientConnected() {
            }
            public void dm80ClientReceivedData(Object post) {
            }
            public void dm80ClientDisconnected() {
            }
            public void dm80ClientDebug(String text) {
            }
            public void setClient(Dm80Client client) {
            }
        });
        final Socket central;

        /** The phone sends a KeepAliveRequest, which opens the link. */
        Link(ServerSocket server) throws Exception {
            phone.setAddress("127.0.0.1:" + server.getLocalPort());
            phone.send(new KeepAliveRequest());
            central = server.accept();
            central.setSoTimeout(15000);
        }

        /** MessageID of the next frame the phone sends. */
        String read() throws Exception {
            InputStream in = central.getInputStream();
            StringBuffer text = new StringBuffer();
            int b;
            while ((b = in.read()) != 2) {
                assertTrue("the link closed", b != -1);
            }
            while ((b = in.read()) != 3) {
                assertTrue("the link closed", b != -1);
                text.append((char) b);
            }
            return Xml.text(Xml.parse(CentralConnection.decode(text.toString())), "MessageID");
        }

        void write(String root, String msgId, String data) throws Exception {
            central.getOutputStream().write(CentralConnection.encode("<" + root + "><MessageID>" + msgId
                    + "</MessageID><DateTime>" + CentralData.dateTime(new Date()) + "</DateTime>" + data + "</" + root + ">"));
        }
    }

    private static final String KEEP_ALIVE = "<Data><KeepAlive></KeepAlive></Data>";

    @Test
    public void aLateResponseToAnotherIdIsSkippedAndTheAwaitedOneEndsTheRequest() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Link link = new Link(server);
        String id = link.read();
        link.write("Response", "late" + id, KEEP_ALIVE);
        link.write("Response", id, KEEP_ALIVE);
        AppHarness.waitFor("the reply", () -> link.phone.getFirstMsgInQueue() == null);
        assertEquals("[]", link.errors.toString());
        link.phone.disconnect();
        server.close();
    }

    @Test
    public void twoPostsArrivingWhileARequestAwaitsItsReplyAreAckedEachWithItsOwnId() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Link link = new Link(server);
        String id = link.read();
        String status = "<Data><AlarmStatus><AlarmNr>1</AlarmNr><AlarmCode>23101</AlarmCode><Status>Assigned</Status></AlarmStatus></Data>";
        link.write("Post", "p1", status);
        link.write("Post", "p2", status);
        link.write("Response", id, KEEP_ALIVE);
        assertEquals("p1", link.read());
        assertEquals("p2", link.read());
        link.phone.disconnect();
        server.close();
    }
}
