/*
 * Builds the login message sent to the DM80 server and turns its MELoginResponse reply into a
 * LoginResponse. writeData writes the credentials, phone number, application version, NFC presence
 * and protocol version into an MELoginRequest element. parseResponse walks the reply's child
 * elements, fills the LoginResponse field by field and hands it to onResponse. setDm80Settings
 * lets a subclass push timeout and retry values into the sending client, which must already have
 * been set through setSender.
 */
package se.jalrizo.mobile.dm80;

import org.kalmeo.util.BooleanUtil;

import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.LoginResponse;
import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents the "Login" request.
 */
public class LoginRequest extends Request {
	
    /**
     * Captured by the constructor and written as they are into the Username, Password and MENumber
     * elements.
     */
    String operator;
    String pwd;
    String phoneNumber;

    /**
     * Element names of the login reply; only PROTOCOL_VERSION_TAG is also written into the
     * request.
     */
    private static final String STT_LOCK_SUPPORT_ENABLED_TAG = "SttLockSupportEnabled";
	private static final String MELOGIN_RESPONSE_TAG = "MELoginResponse";
	private static final String APPLICATION_TAG = "Application";
	private static final String AUTO_RESTART_ENABLED_TAG = "AutoRestartEnabled";
	private static final String INCOMING_CALL_TIMEOUT_SECS_TAG = "IncomingCallTimeoutSecs";
	private static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
	private static final String KEYLOCK_TIMEOUT_TAG = "KeyLockTimeout";
	private static final String REQUEST_TIMEOUT_TAG = "RequestTimeout";
	private static final String REQUEST_MAX_RETRY_COUNT_TAG = "RequestMaxRetryCount";
	private static final String TIME_TO_STORE_FINISHED_VISITS_TAG = "TimeToStoreFinishedVisits";
	private static final String CALL_FINISHED_CONFIRMATION_ENABLED_TAG = "CallFinishedConfirmationEnabled";
	private static final String REQUIRED_APP_VER_TAG = "RequiredAppVersion";
	private static final String REQUIRED_APP_URL_TAG = "RequiredAppUrl";
	private static final String MONITOR_REMINDER_TIMEOUT_TAG = "MonitorReminderTimeout";
	private static final String KEEP_ALIVE_TIMEOUT_TAG = "KeepAliveTimeout";
	private static final String SHOW_KEY_NO_IN_VISIT_LIST_TAG= "ShowKeyNoInVisitList";
    
    public LoginRequest(String operator, String pwd, String phoneNumber) {
        this.operator = operator;
        this.pwd = pwd;
        this.phoneNumber = phoneNumber;
    }

	public void writeData(XmlWriter xw) {
		xw.startTag("MELoginRequest");
        xw.addTag("Username", operator);
        xw.addTag("Password", pwd);
        xw.addTag("MENumber", phoneNumber);
        xw.addTag("ApplicationVersion", TmMIDlet.get().getVersion());
        // NfcDetected is an empty marker element, written only when the device reports NFC, so
        // otherwise the request carries no such tag at all.
        if (TmMIDlet.get().isNfcPresent()) {
        	xw.addEmptyTag("NfcDetected");
        }
        // The request always declares protocol version 2; the version echoed in the reply is read
        // and discarded below.
        xw.addTag(PROTOCOL_VERSION_TAG, "2");
        xw.endTag();
	}

     public void parseResponse(SttXmlParser parser) throws Exception {
    	 LoginResponse loginResponse = new LoginResponse();
    	 // Defaults set before parsing: a reply without a Status element is reported as
    	 // BadCredentials, and the incoming-call timeout keeps the session default unless the
    	 // reply supplies a valid number.
    	 loginResponse.status = "BadCredentials";
    	 loginResponse.incomingCallTimeout = SessionSettings.DEFAULT_INCOMING_CALL_TIMEOUT;
        // If the parser is not positioned on MELoginResponse, parseError is called and the method
        // returns without calling onResponse.
        if (!MELOGIN_RESPONSE_TAG.equals(parser.getName())) {
            parser.parseError();
            return;
        }
        parser.require(SttXmlParser.START_TAG, MELOGIN_RESPONSE_TAG);
        // Each pass handles one child element; the loop ends as soon as nextTag returns anything
        // other than a start tag, which must be the closing MELoginResponse tag checked after the
        // loop.
        while (parser.nextTag() == SttXmlParser.START_TAG) {
            String tag = parser.getName();
            if ("Status".equals(tag)) {
                loginResponse.status = parser.readText();
            } else if (PROTOCOL_VERSION_TAG.equals(tag)) {
            	// Read only to consume the element; the value is not kept.
            	parser.readText();
          } else if (INCOMING_CALL_TIMEOUT_SECS_TAG.equals(tag)) {
              // A non-numeric value such as "abc" makes parseInt throw NumberFormatException,
              // which is swallowed, so the field keeps its earlier value (here the session
              // default) and parsing goes on with the next element.
              try {
				loginResponse.incomingCallTimeout = Integer.parseInt(parser.readText());
          	} catch (NumberFormatException e) {}
          } else if (MONITOR_REMINDER_TIMEOUT_TAG.equals(tag)) {
              try {
            	  loginResponse.monitorReminderTimeout = Integer.parseInt(parser.readText());
          	} catch (NumberFormatException e) {}
          } else if (APPLICATION_TAG.equals(tag)) {
        	  loginResponse.application = parser.readText();
          } else if ("PersonnelID".equals(tag)) {
        	  loginResponse.personnelId = parser.readText();
          } else if (KEYLOCK_TIMEOUT_TAG.equals(tag)) {
            try {
          	  loginResponse.keyLockTimeout = Integer.parseInt(parser.readText());
        	} catch (NumberFormatException e) {}
          } else if (REQUEST_TIMEOUT_TAG.equals(tag)) {
            try {
          	  loginResponse.requestTimeout = Integer.parseInt(parser.readText());
        	} catch (NumberFormatException e) {}
          } else if (REQUEST_MAX_RETRY_COUNT_TAG.equals(tag)) {
            try {
          	  loginResponse.requestMaxRetryCount = Integer.parseInt(parser.readText());
        	} catch (NumberFormatException e) {}
          } else if (TIME_TO_STORE_FINISHED_VISITS_TAG.equals(tag)) {
            try {
          	  loginResponse.timeToStoreFinishedVisits = Integer.parseInt(parser.readText());
        	} catch (NumberFormatException e) {}
          } else if (KEEP_ALIVE_TIMEOUT_TAG.equals(tag)) {
              try {
            	  loginResponse.keepAliveTimeout= Integer.parseInt(parser.readText());
            	} catch (NumberFormatException e) {}
          } else if (CALL_FINISHED_CONFIRMATION_ENABLED_TAG.equals(tag)) {
        	  // Any Exception from reading or parsing a boolean value is swallowed, leaving the
        	  // field at whatever LoginResponse initialised it to.
        	  try {
            	  loginResponse.callFinishedConfirmationEnabled = BooleanUtil.parseBoolean(parser.readText());
        	  } catch (Exception e) {}
          } else if (AUTO_RESTART_ENABLED_TAG.equals(tag)) {
        	  try {
            	  loginResponse.autoRestartEnabled = BooleanUtil.parseBoolean(parser.readText());
        	  } catch (Exception e) {}
          } else if (REQUIRED_APP_VER_TAG.equals(tag)) {
        	  loginResponse.requiredAppVersion = parser.readText();
          } else if (REQUIRED_APP_URL_TAG.equals(tag)) {
        	  loginResponse.requiredAppUrl = parser.readText();
          } else if (SHOW_KEY_NO_IN_VISIT_LIST_TAG.equals(tag)) {
        	  try {
        		  loginResponse.showKeyNoInVisitList = BooleanUtil.parseBoolean(parser.readText());
        	  } catch (Exception e) {}
          } else if (STT_LOCK_SUPPORT_ENABLED_TAG.equals(tag)) {
        	  try {
        		  loginResponse.sttLockSupportEnabled = BooleanUtil.parseBoolean(parser.readText());
        	  } catch (Exception e) {}
          } else { // Unknown tag
              parser.skipTag();
          }
        }
        // Confirms the loop stopped on the closing MELoginResponse tag before the filled response
        // is delivered.
        parser.require(SttXmlParser.END_TAG, MELOGIN_RESPONSE_TAG);
        onResponse(loginResponse);
    }

    /**
	 * Update the settings of the sending DM80 client.
	 * @param keepAliveTimeout the keep-alive timeout
	 * @param requestTimeout the request timeout
	 * @param requestMaxRetryCount the maximum number of retries for a request
	 */
	protected void setDm80Settings(final int keepAliveTimeout, final int requestTimeout, final int requestMaxRetryCount) {
		// Wraps the three int values in an anonymous Dm80Settings that returns them widened to
		// long; getSender returns null until setSender is called, which would make this call
		// throw.
		getSender().setSettings(new Dm80Settings() {
			public long requestTimeout() {
				return requestTimeout;
			}
		
			public long maxRetryCount() {
				return requestMaxRetryCount;
			}
		
			public long keepAliveTimeout() {
				return keepAliveTimeout;
			}
		});
	}
}
