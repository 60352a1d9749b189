package se.jalrizo.mobile.util.mail;

import java.util.Vector;

/**
 * A mail message made of header lines and body lines, as sent by <c>SmtpClient</c>.
 * The <code>From</code>, <code>To</code> and <code>Subject</code> headers are set by the constructor;
 * further header lines and the body lines are added in the order they are to be sent.
 */
public class Message {

    /** Header lines, <code>Name: value</code>, in sending order. */
    Vector headerLines = new Vector();

    /** Body lines in sending order. */
    Vector bodyLines = new Vector();

    /**
     * Constructs a message with the given sender, recipients and subject.
     *
     * @param from sender address, the <code>From</code> header
     * @param to recipient addresses, the <code>To</code> header (several separated by commas)
     * @param subject the <code>Subject</code> header
     */
    public Message(final String from, final String to, final String subject) {
        // These three are always the first header lines, in this order, ahead of anything added
        // later.
        addHeaderLine("From: " + from);
        addHeaderLine("To: " + to);
        addHeaderLine("Subject: " + subject);
    }

    /**
     * Add a line to the message header.
     * @param line the header line
     */
    public void addHeaderLine(final String line) {
        headerLines.addElement(line);
    }

    /**
     * Add a line to the message body.
     * @param line the body line
     */
    public void addBodyLine(final String line) {
        bodyLines.addElement(line);
    }

    /**
     * Return the value of the first header named <code>name</code> (case ignored).
     * @param name header name without the colon
     * @return the header value with surrounding white space removed, or <code>null</code> if there is none
     */
    public String getHeaderValue(final String name) {
        final String[] values = getAllHeaderValues(name);
        // The first match in header order, so a From added later never hides the constructor's
        // From.
        return values.length == 0 ? null : values[0];
    }

    /**
     * Return the values of all headers named <code>name</code> (case ignored), in header order.
     * @param name header name without the colon
     * @return the header values with surrounding white space removed; empty if there is none
     */
    public String[] getAllHeaderValues(final String name) {
        final Vector values = new Vector();

        for (int i = 0; i < headerLines.size(); i++) {
            final String line = (String) headerLines.elementAt(i);
            // Only the first colon splits name from value, so "Subject: Re: x" gives "Re: x".
            final int colon = line.indexOf(':');

            // A line with no colon, or one that starts with a colon, never matches. The name is
            // trimmed and its case ignored, so "to : a@x" matches "To".
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                values.addElement(line.substring(colon + 1).trim());
            }
        }

        // No match gives an empty array, not null.
        final String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

}
