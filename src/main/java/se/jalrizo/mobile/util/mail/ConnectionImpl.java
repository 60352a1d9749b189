package se.jalrizo.mobile.util.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket connection implementation of <c>Connection</c>. This class implements the stream connection
 * using <c>StreamConnection</c>s.
 */
public class ConnectionImpl extends Connection {

    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Create a connection to the host specified.
     *
     * @param host string to connect to
     * @param port port number
     * @param ssl  flag to set whether connect using secure socket layer
     * @throws IOException if any exception occurs with the socket connection
     */
    public void open(final String host, final int port, final boolean ssl) throws IOException {
        final String protocol = ssl ? "ssocket" : "socket";
        socket = (StreamConnection) Connector.open(protocol + "://" + host + ":" + port, Connector.READ_WRITE, true);
        input  = socket.openInputStream();
        output = socket.openOutputStream();
    }

    /**
     * Close the streams and the socket.
     */
    public void close() throws IOException {
        // Each reference is cleared after closing, so a second close does nothing and connected()
        // becomes false.
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Read bytes from the socket
     */
    protected int read(final byte[] data, int offset, final int len) throws IOException {
        // open must have succeeded first, or input is still null.
        return input.read(data, offset, len);
    }

    /**
     * Write bytes to the socket
     */
    protected void write(final byte[] data, final int offset, final int len) throws IOException {
        output.write(data, offset, len);
    }

    /**
     * Flush buffered data to the socket
     */
    protected void flush() throws IOException {
        output.flush();
    }

    /**
     * Checks that the socket connection is open.
     *
     * @return <code>true</code> if the connection is still open
     */
    public boolean connected() {
        // Shows only whether open succeeded and close has not been called since. It does not check
        // whether the peer is still there.
        return socket != null;
    }

}
