package se.jalrizo.mobile.util.mail;

import java.util.Vector;

/**
 * The envelope for a message, used to send the message via SMTP.
 */
public class Envelope {

    private Message message;
    private Vector recipients;
    private String sender;

    /**
     * Constructs and initializes the envelope for message
     *
     * @param message the message of which the envelope is created
     * @param getfromHeader <code>true</code> if recipients should be taken from <code>To</code>,
     *  <code>CC</code> and <code>Bcc</code> headers and the sender from <code>From</code> header;
     *  <code>false</code> for empty envelope
     */
    public Envelope(final Message message, final boolean getfromHeader) {
        // With getfromHeader false, the sender is null and the recipient list is empty.
        this.message    = message;
        this.recipients = new Vector();

        if (getfromHeader) {
            this.sender = message.getHeaderValue("From");

            // Recipients are added in To, CC, Bcc order, exactly as the header values are
            // returned. Duplicates are kept.
            String[] headers = message.getAllHeaderValues("To");
            for (int i = 0; i < headers.length; i++) {
                recipients.addElement(headers[i]);
            }

            headers = message.getAllHeaderValues("CC");
            for (int i = 0; i < headers.length; i++)
            {
                recipients.addElement(headers[i]);
            }

            headers = message.getAllHeaderValues("Bcc");
            for (int i = 0; i < headers.length; i++) {
                recipients.addElement(headers[i]);
            }
        }
    }

    /**
     * Return the message to which this envelope belongs to
     * @return the message to which this envelope belongs to
     */
    public Message getMessage() {
        return message;
    }

    /**
     * Set the sender address
     * @param sender the sender address
     */
    public void setSender(final String sender) {
        this.sender = sender;
    }

    /**
     * Return the sender address
     * @return the sender address
     */
    public String getSender() {
        return sender;
    }

    /**
     * Add a recipient
     * @param recipient the recipient to be added
     * @return index of the added recipient
     */
    public int addRecipient(final String recipient) {
        // The returned index stays valid only until an earlier recipient is removed.
        recipients.addElement(recipient);
        return recipients.size() - 1;
    }

    /**
     * Set the recipient string at <code>index</code>.
     * @param index the recipient index which is set
     * @param recipient the new recipient
     * @throws ArrayIndexOutOfBoundsException if index is out of bounds
     */
    public void setRecipient(final int index, final String recipient) throws ArrayIndexOutOfBoundsException {
        recipients.setElementAt(recipient, index);
    }

    /**
     * Return the number of recipients in this envelope
     * @return the number of recipients in this envelope
     */
    public int getRecipientCount() {
        return recipients.size();
    }

    /**
     * Return the recipient string at <code>index</code>.
     * @param index the recipient index
     * @return the recipient string at <code>index</code>
     * @throws ArrayIndexOutOfBoundsException if index is out of bounds
     */
    public String getRecipient(final int index) throws ArrayIndexOutOfBoundsException {
        return (String) recipients.elementAt(index);
    }

    /**
     * Removes a recipient
     * @param index index of the recipient to be removed
     * @throws ArrayIndexOutOfBoundsException if index is out of bounds
     */
    public void removeRecipient(final int index) throws ArrayIndexOutOfBoundsException {
        // Recipients after index move down by one, so indices held for them change.
        recipients.removeElementAt(index);
    }

}
