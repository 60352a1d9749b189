package se.jalrizo.mobile.util.mail;

import java.io.IOException;

import se.jalrizo.mobile.util.Base64;

/**
 * Sends messages to a mail server with SMTP (RFC 5321) over a <c>Connection</c>.
 * <code>open</code> reads the greeting, says EHLO with the name given to the constructor and,
 * when a user is given, logs in with AUTH PLAIN. <code>sendMessage</code> sends MAIL FROM, one
 * RCPT TO per recipient address and the message as DATA; <code>close</code> sends QUIT.
 * A reply that is not a success is thrown as <c>MailException</c>.
 */
public class SmtpClient {

    private static final int DEFAULT_PORT = 25;
    private static final int DEFAULT_SSL_PORT = 465;

    private final String localHost;
    private Connection connection;

    /**
     * Constructor.
     *
     * @param localHost the name this client gives itself in EHLO
     */
    public SmtpClient(final String localHost) {
        this.localHost = localHost;
    }

    /**
     * Connect to <code>host</code> on the SMTP port 25, without logging in.
     *
     * @param host the mail server
     * @throws IOException if the connection fails
     * @throws MailException if the server refuses
     */
    public void open(final String host) throws IOException, MailException {
        open(host, 0, false, null, null);
    }

    /**
     * Connect to <code>host</code> and log in when <code>user</code> is not <code>null</code>.
     *
     * @param host the mail server
     * @param port the port; 0 for the default (25, or 465 with ssl)
     * @param ssl use a secure connection
     * @param user user name for AUTH, or <code>null</code>
     * @param password password for AUTH
     * @throws IOException if the connection fails
     * @throws MailException if the server refuses
     */
    public void open(final String host, final int port, final boolean ssl, final String user, final String password) throws IOException, MailException {
        connection = Connection.getInstance();
        // A port of 0 means 465 with ssl and 25 without. Any other port is used as given, whatever
        // ssl is.
        connection.open(host, port != 0 ? port : (ssl ? DEFAULT_SSL_PORT : DEFAULT_PORT), ssl);

        // The server speaks first. Its greeting must be read before EHLO, or every later reply
        // would be paired with the wrong command.
        checkReply("connect");
        execute("EHLO " + localHost);

        if (user != null) {
            // The AUTH PLAIN form is an empty authorization id, NUL, user, NUL, password, sent as
            // Base64 of its UTF-8 bytes. For user "a" and password "b" that is "\0a\0b".
            execute("AUTH PLAIN " + Base64.encode(("\0" + user + "\0" + password).getBytes("UTF-8")));
        }
    }

    /**
     * Send a message to the recipients of its <code>To</code>, <code>CC</code> and <code>Bcc</code>
     * headers, from the sender of its <code>From</code> header.
     *
     * @param message the message
     * @throws IOException if the connection fails
     * @throws MailException if the server refuses the sender, a recipient or the message
     */
    public void sendMessage(final Message message) throws IOException, MailException {
        final Envelope envelope = new Envelope(message, true);

        execute("MAIL FROM:<" + envelope.getSender() + ">");

        for (int i = 0; i < envelope.getRecipientCount(); i++) {
            // One header value may hold several addresses separated by commas
            final String addresses = envelope.getRecipient(i);
            int start = 0;

            // Pieces that are blank after trimming are skipped. "a@x, ,b@x," gives RCPT TO for a@x
            // and b@x only.
            while (start < addresses.length()) {
                int end = addresses.indexOf(',', start);
                if (end < 0) {
                    end = addresses.length();
                }

                final String address = addresses.substring(start, end).trim();
                if (address.length() > 0) {
                    execute("RCPT TO:<" + address + ">");
                }
                start = end + 1;
            }
        }

        // The reply to DATA is 354; checkReply accepts any 3xx reply.
        execute("DATA");

        for (int i = 0; i < message.headerLines.size(); i++) {
            sendText((String) message.headerLines.elementAt(i));
        }
        // An empty line ends the header; every later line is body.
        connection.send("");
        for (int i = 0; i < message.bodyLines.size(); i++) {
            sendText((String) message.bodyLines.elementAt(i));
        }

        // A lone dot ends DATA; the reply to it tells whether the message was accepted.
        execute(".");
    }

    /**
     * Say QUIT and close the connection.
     *
     * @throws IOException if the connection fails
     * @throws MailException if the server refuses
     */
    public void close() throws IOException, MailException {
        // Does nothing when never opened or already closed, for example by checkReply after a
        // refused command.
        if (connection != null && connection.connected()) {
            execute("QUIT");
            connection.close();
        }
    }

    /**
     * Send the lines of <code>text</code> inside DATA, doubling a leading dot of each line.
     */
    private void sendText(final String text) throws IOException {
        final int len = text.length();
        int start = 0;

        // A do-while, so an empty text still sends one empty line.
        do {
            int end = start;
            while (end < len && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
                end++;
            }

            final String line = text.substring(start, end);
            // A leading dot is doubled so that a line of "." in the text cannot end DATA early.
            // "a\r\n.b" is sent as "a" and "..b".
            connection.send(line.startsWith(".") ? "." + line : line);

            // CR, LF and CRLF each end one line; CRLF counts as a single break. The bound keeps
            // end + 1 inside the text. A break at the very end adds no empty line.
            if (end < len - 1 && text.charAt(end) == '\r' && text.charAt(end + 1) == '\n') {
                end++;
            }
            start = end + 1;
        } while (start < len);
    }

    /**
     * Send a command and check its reply.
     */
    private void execute(final String command) throws IOException, MailException {
        connection.send(command);
        checkReply(command);
    }

    /**
     * Read a reply, of one line or of several lines with a '-' after the code, and throw if its
     * code is not a success (2xx) or a request to go on (3xx). The connection is closed then.
     */
    private void checkReply(final String command) throws IOException, MailException {
        String line;

        do {
            // "250-..." lines continue the reply, and the line with a space after the code ends
            // it. Any line of 3 characters or fewer also ends it.
            line = connection.receive();
        } while (line.length() > 3 && line.charAt(3) == '-');

        // Any 2xx or 3xx reply passes, whatever the command. 4xx, 5xx and lines too short for a
        // code all throw.
        if (line.length() < 3 || (line.charAt(0) != '2' && line.charAt(0) != '3')) {
            // After a refusal the connection is closed, so a later close() does not send QUIT.
            connection.close();
            // The AUTH line carries the password: name only the command word
            final int space = command.indexOf(' ');
            // "MAIL FROM:<a@x>" refused with 550 gives "MAIL: 550 ...".
            throw new MailException((space < 0 ? command : command.substring(0, space)) + ": " + line);
        }
    }

}
