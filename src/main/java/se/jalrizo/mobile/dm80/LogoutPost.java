package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents the "Logout" post.
 */
public class LogoutPost extends Post {
	public LogoutPost() {
		// Zero retries, so a failed logout is not sent again.
		setTimeout(5000L); // Only wait 5 seconds for sending the logout msg
		setMaxRetryCount(0);
	}
	
	public void writeData(XmlWriter xw) {
		xw.addTag("MELogoutMessage", "");
	}
}
