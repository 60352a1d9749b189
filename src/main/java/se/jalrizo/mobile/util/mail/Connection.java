package se.jalrizo.mobile.util.mail;

import java.io.IOException;

/**
 * A line based connection to a server.
 * This class implements sending and receiving lines independently of any
 * method of reading and writing bytes to and from the server. Subclasses
 * implement methods for opening and closing connections, and for reading
 * and writing bytes.
 *
 * <c>Connection</c> is a base class for connection socket. The consequent
 * subclass <c>ConnectionImpl</c> uses <c>StreamConnection</c>s.
 */
public abstract class Connection {
    /**
     * Every line sent ends with CR LF, whatever line ending the string had.
     */
    private static final byte[] CRLF = new byte[] { (byte)0x0D, (byte)0x0A };

    /**
     *  Initiate the connection specified by host string <code>host</code> and
     *  port <code>port</code>.
     *  @param host host name for the connection
     *  @param port port number of the connection
     *  @param ssl use secure connection
     *  @throws IOException if the connection could not be established
     */
    public abstract void open(String host, int port, boolean ssl) throws IOException;

    /**
     *  Close the connection
     *  @throws IOException if the connection could not be closed
     */
    public abstract void close() throws IOException;

    /**
     *  Write a sequence of bytes to the connection.
     *  This method needs not to block until the bytes are written.
     *  @param data byte array to be written
     *  @param offset starting position from data
     *  @param len number of bytes to be written
     *  @throws IOException if the data could not be written
     */
    protected abstract void write(byte[] data, int offset, int len) throws IOException;

    /**
     *  Flush the internal data buffers.
     *  This method needs to block until the bytes are actually sent to the server.
     *  @throws IOException if the data could not be written
     */
    protected abstract void flush() throws IOException;

    /**
     *  Read a sequence of bytes from the connection.
     *  @param data byte array for the data
     *  @param offset starting position for data
     *  @param len maximum number of bytes to read
     *  @return number of bytes read, or -1 at end of stream
     *  @throws IOException if the data could not be read
     */
    protected abstract int read(byte[] data, int offset, int len) throws IOException;

    /**
     * Checks whether the connection is still open.
     *
     * @return <code>true</code> if not closed; <code>false</code> otherwise
     */
    public abstract boolean connected();

    /**
     *  Creates a new instance of Connection.
     */
    public static Connection getInstance() {
        // Always returns a socket-based ConnectionImpl.
        return new ConnectionImpl();
    }

    private byte[] buffer = new byte[128];
    private int count;
    private boolean debug;

    /**
     *  Send a string over the connection.
     *  Sends the line end bytes CR LF after each line of the string.
     *  @param msg string to be sent
     *  @throws IOException if the data could not be written.
     */
    public void send(final String msg) throws IOException {
        // getBytes uses the platform default encoding.
        final byte[] data = msg.getBytes();
        final int len = data.length;

        // To preserve empty lines the string must be broken to separate lines
        int i, j;

        // An empty string still sends one empty line.
        if (msg.length() == 0) {
            if (debug) {
                System.out.println("[SEND]");
            }
            write(CRLF, 0, 2);
            flush();
        }
        else {
            for (j = 0; j < len; ) {
                // Scan to the first line end
                for (i = j; i < len && data[i] != 10 && data[i] != 13; i++);

                if (debug) {
                    System.out.println("[SEND] "+new String(data, j, i - j));
                }

                // Each line is written and flushed on its own before the next is scanned.
                write(data, j, i - j);
                write(CRLF, 0, 2);
                flush();

                // A CR LF pair counts as a single line break. A final line break adds no extra
                // empty line, because j then reaches len.
                if (i < len - 1 && data[i] == 13 && data[i+1] == 10) {
                    i++;
                }
                
                j = i + 1;
            }
       }
    }

    /**
     *  Read a line from the connection terminated by LF.
     *  CR bytes and the terminating LF are removed from the returned string.
     *  @return String a line read from the connection
     *  @throws IOException if the data could not be read.
     */
    public String receive() throws IOException {
        int len;
        String line = "";
        boolean readLine = false;

        while (!readLine) {
            // The line may be longer than the buffer; it is built up in 128-byte chunks, and count
            // restarts for each chunk.
            count = 0;

            while (true) {
                // read one byte at a time; CR is skipped and LF ends the line
                len = read(buffer, count, 1);

                // End of stream closes this connection, ignoring any error from close, and reports
                // it as an IOException.
                if (len == -1) {
                    try { close(); } catch (IOException e) {};
                    throw new IOException("Connection closed");
                }
                else if (len == 0) {
                    // no data yet
                    try { Thread.yield(); } catch (Exception e) {};
                    continue;
                }

                // count is not advanced, so the next byte overwrites the CR.
                if (buffer[count] == 13) {
                    continue;
                }
                else if (buffer[count] == 10) {
                    // LF is the line delimiter
                    readLine = true;
                }
                else {
                    count += len;

                    // Falling through appends the full buffer to the line. readLine stays false,
                    // so the outer loop keeps reading the same line.
                    if (count == buffer.length) {
                        // Buffer full: append what we got and keep reading the line.
                    }
                    else {
                        continue;
                    }
                }

                line = line + new String(buffer, 0, count);
                break;
           }
        }

        if (debug) {
            System.out.println("[RECV] "+line);
        }

        return line;
    }

    /**
     * Sets debugging on or off. While debugging on, commands sent to and received from the
     * server will be written to the system output stream.
     *
     * @param debug turn debugging on
     */
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns the current debugging state.
     *
     * @return current debugging flag
     * @see #setDebug(boolean)
     */
    public boolean getDebug() {
        return debug;
    }

}
