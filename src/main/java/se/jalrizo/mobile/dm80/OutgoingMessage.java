package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents an object to be sent to the DM80 server.
 */
public abstract class OutgoingMessage {
    /**
     * Shared by all messages and not synchronized, so IDs are unique only when headers are written
     * from one thread.
     */
    protected static long nextUniqueMsgId = 0;

	protected String msgId;
	private Dm80Client sender;
	/**
	 * Both values start at -1, meaning the client default, until set.
	 */
	private long timeout = -1;
	private int maxRetryCount = -1;

	/**
	 * Gets the DM80Message, which is to be sent to the server
	 */
	public abstract String getMsg();

	/**
	 * Sets the DM80Client which will be used for sending
	 * 		the message.
	 * @param sender
	 */
	public void setSender(Dm80Client sender) {
		this.sender = sender;
	}

	/**
	 * @return The DM80Client which will be used for sending
	 * 		the message.
	 */
	public Dm80Client getSender() {
		return sender;
	}
	
	/**
	 * Write the header of the DM80 message
	 */
	public void writeHeader(XmlWriter xw) {
		// The ID is assigned once and kept, so a resent message carries the same MessageID while
		// DateTime is refreshed each time.
		if (msgId == null) {
			msgId = nextUniqueMsgId++ + "";
		}
		xw.addTag("MessageID", msgId);
		xw.addTag("DateTime", CalendarUtil.getDateTimeString());
	}
	
	/**
	 * @return the timeout of the message
	 *  (< 0 means use default value.)
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * @param timeout The timeout of the message to set
	 * (< 0 means use default value.)
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * @return the maxRetryCount (< 0 means use default value.)
	 */
	public int getMaxRetryCount() {
		return maxRetryCount;
	}
	
	/**
	 * @param maxRetryCount the maxRetryCount to set (< 0 means use default value.)
	 */
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}
	
	public void onFailureOrTimeout() {
		
	}
	
	public void onSuccessfulSend() {
		
	}
	
	public void onAbort() {
		
	}
	
	public String toString() {
		return StringUtil.getClassName(this.getClass().getName());
	}
}
