/*
 * Lets the user type a phone number and call it: one text field, with Call on the left soft key
 * and Back on the right. The Call message passes the field's text to UiUtil.call.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextField;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;

public class CallPage extends AbstractBasePage {

    public static CallPage get() {
        return TmMIDlet.get().getCallPage();
    }
    
    protected void populateScreen(Screen s) {
        setTitle(Texts.TITLE_CALL);
        s.add(getPhoneNumberTextField());
        addLeftCommand(TmCmd.Call);
        addRightCommand(TmCmd.Back);
    }
    
    TextField getPhoneNumberTextField() {
        // Found by id once populateScreen has added it; before that, a new field is created.
        TextField phoneTextField = (TextField)screen.getWidget("phone_tf");
        if (phoneTextField == null) {
            phoneTextField = new TextField();
            phoneTextField.setConstraints(524291);
            phoneTextField.setId("phone_tf");
        }
        return phoneTextField;
    }
    
    public boolean onMessage(Object message, final Object[] target) {
        if (TmCmd.Call.equals(message)) {
            UiUtil.call(getPhoneNumberTextField().getText());
            // Returns true after the call is placed; any other message goes to the base page.
            return true;
        } 
        else {
            return super.onMessage(message, target);
        }
    }

}
