package se.jalrizo.mobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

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
}
