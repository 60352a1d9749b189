package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;

/**
 * Used to show popup messages.
 */
public class TmAlerts {

	/**
	 * Holds only alerts opened through methods that keep a reference. alertOnTop,
	 * alertConfirmationWithTimeout and Kuix.alert popups are not tracked, so hideCurrentAlert and
	 * isAlertShown ignore them.
	 */
	static PopupBox alert;
	
	public static void hideCurrentAlert() {
		if(alert != null) {
			alert.remove();
			alert = null;
		}
	}
	

	/**
	 * Displays a widget in an alertbox without buttons and without timeout.
	 * Any currently shown alert is hidden first.
	 * @param pcomp the widget to be displayed
	 */
	public static void alertBlocking(Widget pcomp) {
		hideCurrentAlert();
		// A timeout of -1 is the same value the infinity-timeout methods pass.
		alert = Kuix.showPopupBox("tmAlert", -1, pcomp, -1, null, null, null, null);
	}
	

	/**
	 * Shows a alert text, blocks the screen.
	 * @param msg Message to display in the alertbox
	 */
	public static void alertBlocking(String msg) {
		alertBlocking(msg, -1);
	}
	

	/**
	 * Shows an alert text, blocks the screen.<br>
	 * Only one alert box at a time can exist. If the new alert box
	 * is open. The current is closed and the new is open.
	 * 
	 * @param msg Message to display in the alertbox
	 * @param timeoutMillis timeout in millis
	 */
	public static void alertBlocking(String msg, int timeoutMillis) {
		hideCurrentAlert();
		TextArea textArea = new TextArea();
		textArea.setText(msg);
		alert = Kuix.showPopupBox("tmAlert", timeoutMillis, textArea, -1, null, null, null, null);
	}
	

	/**
	 * Shows an alert text, blocks the screen and add a cancel command.<br>
	 * Only one alert box at a time can exist. If the new alert box is open, the current is closed and the new is open.
	 * @param msg Message to display in the alertbox
	 */
	public static void alertWithCancel(String msg) {
		hideCurrentAlert();
		TextArea textArea = new TextArea();
		textArea.setText(msg);
		// The 80 sets how the Kuix popup uses the cancel button.
		alert = Kuix.showPopupBox("tmAlert", -1, textArea, -1,
				new String[] { Texts.CMD_CANCEL },
				new int[] { 80 },
				new String[] { TmCmd.Cancel },
				null);
	}
	

	/**
	 * Shows an alert text with infinity timeout.<br>
	 * Only one alert box at a time can exist. If the new alert box
	 * is open. The current is closed and the new is open.
	 * @param msg Message to display in the alertbox
	 */
	public static void alert(String msg) {
		alert(msg, -1);
	}
	

	/**
	 * Shows an alert text with infinity timeout on top of any
	 * currently shown alert.
	 * @param msg Message to display in the alertbox
	 */
	public static void alertOnTop(String msg) {
		Widget w = createMsgText(msg);
		// The box is not stored in alert, so it survives later hideCurrentAlert calls and stays
		// above the tracked alert.
		Kuix.showPopupBox("tmAlert", -1, w, -1, 
				new String[]{Texts.CMD_CLOSE}, 
				new int[]{80}, 
				new String[]{TmCmd.Close}	, null);
	}
	

	/**
	 * Shows an alert text with timeout. 
	 * Any currently shown alert is hidden first.
	 * @param msg Message to display in the alertbox
	 * @param timeoutMillis timeout in millis
	 */
	public static void alert(String msg, int timeoutMillis) {
		hideCurrentAlert();
		Widget w = createMsgText(msg);
		alert = Kuix.showPopupBox("tmAlert", timeoutMillis, w, -1, 
				new String[]{Texts.CMD_CLOSE}, 
				new int[]{80}, 
				new String[]{TmCmd.Close}	, null);
	}

	public static void alertError(String message, Throwable t) {
		EventLog.addError(message, t);
		// Logs first so the error is recorded even if showing the alert fails.
		Kuix.alert(message, t);		
	}

	public static void alertError(Throwable t) {
		alertError("Error", t);
	}

	public static void alertError(String msg) {
		alertError(msg, null);
	}

	public static void alertResponse(String msg) {
		Kuix.alert(msg, KuixCanvas.KUIX_KEY_SOFT_LEFT);
	}

	public static Widget createMsgText(String msg){
		TextArea tv = new TextArea();
		tv.setStyled(true);
		tv.setText(msg);
		return tv;
	}
	
	/**
	 * Displays a confirmation alertbox (Yes, no)
	 * Any currently shown alert is hidden first.
	 * @param message the message
	 * @param yesTmCmd the actionId to perform when yes is clicked
	 * @param noTmCmd the actionId to perform when no is clicked
	 */
	public static void alertConfirmation(String message, String yesTmCmd, String noTmCmd) {
		hideCurrentAlert();
		Widget w = createMsgText(message);
		EventLog.add("Showing confirmation dialog."); 
		// Yes goes on the left soft key and No on the right one.
		alert = Kuix.showPopupBox("confirmation", -1, w, -1, 
				new String[]{Texts.CMD_YES, Texts.CMD_NO}, 
				new int[]{KuixCanvas.KUIX_KEY_SOFT_LEFT, KuixCanvas.KUIX_KEY_SOFT_RIGHT}, 
				new String[]{yesTmCmd, noTmCmd}, null);
	}
	

	/**
	 * Displays a confirmation alertbox with a timeout and a single button.
	 * @param message the message
	 * @param tmCmd the label of the button
	 * @param actionId the actionId to perform when the button is clicked
	 */
	public static void alertConfirmationWithTimeout(String message, String tmCmd, String actionId) {
		Widget w = createMsgText(message);
		// Shown for 10000 ms and not tracked, so hideCurrentAlert does not close it.
		Kuix.showPopupBox("confirmation", 10000, w, -1, 
				new String[]{tmCmd}, 
				new int[]{KuixCanvas.KUIX_KEY_SOFT_RIGHT}, 
				new String[]{actionId}, null);
	}
	

	/**
	 * Used to determine if there is and alert shown currently
	 * @return true if there is an alert shown
	 */
	public static boolean isAlertShown() {
		// True only while a tracked alert is open.
		return alert != null;
	}
	
}
