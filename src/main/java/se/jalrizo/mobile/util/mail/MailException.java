package se.jalrizo.mobile.util.mail;

/**
 * Thrown in any case of error in mail processing.
 */
public class MailException extends Exception {

    /**
     * Constructor.
     *
     * @param s the error message
     */
    public MailException(final String s) {
        // The message is passed on so that getMessage() returns it.
        super(s);
    }

}
