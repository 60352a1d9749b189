/*
 * Builds a form with two server address fields, a phone number field and a lock license key field,
 * and fills the first three from SettingsStorage. Each field getter finds its widget on the screen
 * by id and creates it only when absent, so later calls return the widgets that populateScreen
 * placed. On SaveSettings the values are stored and handed to Dm80Handler, an unregistered
 * non-empty license key is checked and sent to PhoniroHandler, and the login page is shown. A
 * repeated right key fills the focused field with a default through setSvepDefaults.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.FocusableWidget;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.TextWidget;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.storage.SettingsStorage;

/**
 * The settings page where the server addresses, the phone number
 * and the lock license key are edited.
 */
public class SettingsPage extends AbstractBasePage {
	public static SettingsPage get() {
		return TmMIDlet.get().getSettingsPage();
	}

	public void populateScreen(Screen screen) {
		screen.setStyleClass("settings");
		setTitle(Texts.TITLE_SETTINGS);
	
		Widget container = new Container();
		
		Widget gefxtv = new TextArea();
		((TextArea)gefxtv).setText(Texts.LABEL_SERVER_ADDRESS);
		container.add(gefxtv);		
		gefxtv = getServerAddressTextField();
		container.add(gefxtv);
		gefxtv = getServer2AddressTextField();
		container.add(gefxtv);

		gefxtv = new TextArea();
		((TextArea)gefxtv).setText(Texts.LABEL_MY_PHONENUMBER);
		((TextArea)gefxtv).setStyled(true);
		
		container.add(gefxtv);
		gefxtv = getPhoneNumberTextField();
		container.add(gefxtv);
		
		gefxtv = new TextArea();
		((TextArea)gefxtv).setText(Texts.LABEL_PHONIRO_LICENSE_KEY);
		((TextArea)gefxtv).setStyled(true);
		container.add(gefxtv);
		gefxtv = getLicenseKeyTextField();
		// Once registered, the key field shows the registered text and is disabled, and onMessage
		// then skips the key check.
		if(PhoniroHandler.get().isRegistered()) {
			((TextField)gefxtv).setText(Texts.VALUE_REGISTERED);
			((FocusableWidget)gefxtv).setEnabled(false);
		}
		container.add(gefxtv);
		screen.add(container);
		
		addLeftCommand(TmCmd.SaveSettings);
		addRightCommand(TmCmd.Back);

		// Stored values are loaded only after the fields exist in the container. If loading
		// throws, the error is logged and the fields keep whatever they were created with.
		try {
			StoredSettings ss = SettingsStorage.get().getStoredSettings();
			getPhoneNumberTextField().setText(ss.getPhoneNumber());
			getServerAddressTextField().setText(ss.getServerAddress());
			getServer2AddressTextField().setText(ss.getServer2Address());
		}catch(Exception e) {
			EventLog.addError("Failed to populate settings form.", e);
		}
		StringBuffer sb = new StringBuffer();
		// Builds a shortcut string of the form right= followed by the SetSvepDefaults command,
		// bound to repeated key events, so a repeated right key reaches setSvepDefaults through
		// onMessage.
		sb.append("right=").append(TmCmd.SetSvepDefaults);
		screen.setShortcuts(sb.toString(), KuixCanvas.KEY_REPEATED_EVENT);

	}
	
	private org.kalmeo.kuix.widget.TextField getLicenseKeyTextField() {
		org.kalmeo.kuix.widget.TextField tf = (TextField)screen.getWidget("phonirolickey_tf");
		if(tf == null){
			tf = new TextField();
			tf.setConstraints(524291);
			tf.setId("phonirolickey_tf");
		}
		return tf;
	}

	private org.kalmeo.kuix.widget.TextField getPhoneNumberTextField() {
		org.kalmeo.kuix.widget.TextField tf = (TextField)screen.getWidget("phone_tf");
		if(tf == null){
			tf = new TextField();
			tf.setConstraints(524291);
			tf.setId("phone_tf");
		}
		return tf;
	}

	private TextField getServerAddressTextField() {
		TextField tf = (TextField)screen.getWidget("srv_tf");
		if(tf == null){
			tf = new TextField();
			tf.setConstraints(javax.microedition.lcdui.TextField.NON_PREDICTIVE);
			tf.setMaxSize(32);
			tf.setId("srv_tf");
		}
		return tf;
	}

	private TextField getServer2AddressTextField() {
		TextField tf = (TextField)screen.getWidget("srv2_tf");
		if(tf == null){
			tf = new TextField();
			tf.setConstraints(javax.microedition.lcdui.TextField.NON_PREDICTIVE);
			tf.setMaxSize(32);
			tf.setId("srv2_tf");
		}
		return tf;
	}

	public String getPhoneNumber(){
		return ((TextWidget)getPhoneNumberTextField()).getText();
	}
	
	public String getServerAddress(){
		return getServerAddressTextField().getText();
	}

	public String getServer2Address(){
		return getServer2AddressTextField().getText();
	}

	/**
	 * Reads the stored settings, overwrites both addresses and the phone number with the field
	 * texts, and stores them. The addresses then given to Dm80Handler come from a second read of
	 * storage. Any exception is logged and skips the remaining steps.
	 */
	public void saveSettings() {
		try {
			StoredSettings ss = SettingsStorage.get().getStoredSettings();
			ss.setServerAddresses(getServerAddress(), getServer2Address());
			ss.setPhoneNumber(getPhoneNumber());
			SettingsStorage.get().setSettings(ss);
			// Load what we've just set...
			ss = SettingsStorage.get().getStoredSettings();			
			SettingsStorage.get().setSettings(ss);
			Dm80Handler.get().setPrimaryAddress(ss.getServerAddress());
			Dm80Handler.get().setSecondaryAddress(ss.getServer2Address());

		}catch(Exception e) {
			EventLog.addError("Failed saving settings.", e);
		}
	}
	
	public boolean onMessage(Object message, Object[] args) {
		boolean toReturn = true;
		if(TmCmd.Back.equals(message)) {
			showPrevious();
			toReturn = false;
		}else if(TmCmd.SaveSettings.equals(message)) {
			// Settings are saved before the key is checked, so a rejected key still leaves the new
			// addresses and phone number stored.
			saveSettings();
			String key = ((TextWidget)getLicenseKeyTextField()).getText();
			if(!PhoniroHandler.get().isRegistered()&& key != null && key.length() != 0) {
				// Only a key of exactly 16 characters is accepted. A 15-character key shows an
				// alert and returns before the login page, so this page stays open.
				if(key.length() != 16) {
					TmAlerts.alert(Texts.ALERT_PHONIRO_LICENSE_KEY_TOO_SHORT);
					return false;
				}
				PhoniroHandler.get().register(key, getPhoneNumber());
				// The registering alert has a 20000 ms timeout, 20 seconds.
				TmAlerts.alert(Texts.ALERT_REGISTERING_PHONIRO, 20000);
			}
			LoginPage.get().show();
			toReturn = false;
		}else if(TmCmd.SetSvepDefaults.equals(message)) {
			setSvepDefaults();
			toReturn = false;
		}else {
			return super.onMessage(message, args);
		}
		return toReturn;
	} 
	
	/**
	 * Acts only on the focused field. For the server field it steps through a fixed cycle of
	 * defaults. A value starting with 127 moves to the second host on port 10000, that host moves
	 * to port 10001, port 10001 moves to a third host, and any other value resets to the first
	 * default. A focused phone field gets a fixed sample number.
	 */
	public void setSvepDefaults() {
		if(getServerAddressTextField().isFocused()){
		    String newDefaultAddress = "127.0.0.1:10000";
		    String cur = getServerAddress();
			if(cur.startsWith("127")) {
		    	newDefaultAddress = "203.0.113.10:10000";
		    }else if(cur.startsWith("203.0.113.10") && cur.endsWith("10000")) {
		    	newDefaultAddress = "203.0.113.10:10001";
			}else if(cur.startsWith("203.0.113.10") && cur.endsWith("10001")) {
				newDefaultAddress = "203.0.113.20:10000";
			}
		    getServerAddressTextField().setText(newDefaultAddress);
		}else if(getPhoneNumberTextField().isFocused()) {
			getPhoneNumberTextField().setText("0701234567");
		}
	}
}
