/*
 * The login screen: the user picks a stored name from a radio list or chooses the other-user entry
 * to type one, then enters a password. Choosing an entry sends SelectUser, which either copies the
 * name into the hidden username field or reveals that field for typing. Login matches the field's
 * text against the session's user list, creates a user for an unknown non-empty name, sets the MD5
 * sum of the password on it and hands it to Session.loginUser. The other soft-key commands open
 * settings, the about alert or exit, Cancel logs the user out, and any other message goes to the
 * base page.
 */
package se.jalrizo.mobile.ui;

import java.util.Vector;

import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.widget.Choice;
import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.util.CryptoUtil;

/**
 * This is the login screen.
 */
public class LoginPage extends AbstractBasePage {

    /**
     * The radio value that marks the "other user" entry; SelectUser compares against it to decide
     * whether to reveal the typed-name field.
     */
    private static final String OTHER_USER = "*";

    public static LoginPage get() {
        return TmMIDlet.get().getLoginPage();
    }

    public void populateScreen(Screen s) {
        s.setStyleClass("login");
         
        setTitle(Texts.TITLE_START);

        Widget panel = new Container();
        s.add(panel);
        ScrollPane scrollPane = new ScrollPane("loginscrollpane");
        panel.add(scrollPane);
        // Markers and the scroll bar are turned off, so the form scrolls without visible
        // indicators.
        scrollPane.setUseMarkers(false);
        scrollPane.getScrollBar().setVisible(false);
        
        Widget panelInner = new Container();
        scrollPane.add(panelInner);
   
        //start with "login" text
        panelInner.add(newLabelItem(Texts.LABEL_LOGIN,
                isSmallDisplay() ? null : "font-size:large;"));

        //add username-related display elements
        panelInner.add(newLabelItem(Texts.LABEL_USERNAME));
        // Both username widgets are added: the radio list for stored users and, after it, the text
        // field that Login actually reads.
        panelInner.add(getUsernameList());
        panelInner.add(getUsernameTextField());
        
        //add password-related display elements
        panelInner.add(newLabelItem(Texts.LABEL_PASSWORD));
        panelInner.add(getPasswordTextField());
        
        //populate commands
        addLeftCommand(TmCmd.Login);
        addRightCommand(TmCmd.ShowSettings);

        addRightCommand(TmCmd.Exit);      
        addRightCommand(TmCmd.ShowAbout);
    }

    private TextField getUsernameTextField() {
        // Hidden until "other user" is chosen; getUserName reads only this field, so choosing a
        // listed user copies that name in here.
        TextField usernameTextField = (TextField)screen.getWidget("user_tf");
        if (usernameTextField == null) {
            usernameTextField = new TextField();
            usernameTextField.setConstraints(0);
            usernameTextField.setMaxSize(32);
            usernameTextField.setId("user_tf");
            usernameTextField.setVisible(false);
        }
        return usernameTextField;
    }
    
    private Choice getUsernameList() {
        // Built once and then found by id. Changing the selection sends the SelectUser message
        // handled in onMessage.
        Choice usernameList = (Choice)screen.getWidget("user_list");
        if (usernameList == null) {
            usernameList = new Choice();
            usernameList.getRadioGroup().setOnChange("SelectUser");
            usernameList.requestFocus();
            usernameList.setId("user_list");
            Vector users = Session.get().getUserList();
            // With no user list, the choice is hidden and gets no entries.
            if (users == null){
                usernameList.setVisible(false);
            } else {
                // The "other user" entry comes first, followed by one entry per stored user whose
                // value is that user's name.
                RadioButton others = new RadioButton();
                others.add(new Text().setText(Texts.VALUE_OTHER_USER));
                others.setValue(OTHER_USER);
                usernameList.getRadioGroup().add(others);
                
                
                for (int i = 0; i < users.size(); i++) {
                    User user = (User)users.elementAt(i);
                    RadioButton user_rb = new RadioButton();
                    user_rb.add(new Text().setText(user.name));
                    user_rb.setValue(user.name);
                    usernameList.getRadioGroup().add(user_rb);
                }
            }
        }
        return usernameList;
    }

    private TextField getPasswordTextField() {
        TextField passwordTextField = (TextField)screen.getWidget("pwd_tf");
        if (passwordTextField == null) {
            passwordTextField = new TextField();
            passwordTextField.setConstraints(589824);
            passwordTextField.setMaxSize(32);
            passwordTextField.setId("pwd_tf");
        }
        return passwordTextField;
    }

    private String getUserName() {
        return getUsernameTextField().getText();
    }
    
    private String getPassword() {
        String val = getPasswordTextField().getText();
        // A null field text becomes an empty string, so md5Sum gets a string rather than null.
        if (val == null) {
            return "";
        }
        return val;
    }

    public boolean onMessage(Object message, final Object[] target) {
        if (TmCmd.ShowAbout.equals(message)) {
            TmMIDlet.get().ShowAboutAlert();
            return false;
        } 
        else if (TmCmd.Exit.equals(message)) {
             // Exit calls the MIDlet's destroyImpl directly.
             KuixMIDlet.getDefault().destroyImpl();
             return false;
        } 
        else if (TmCmd.Login.equals(message)) {
            Vector users = Session.get().getUserList();
            User stored = null;
            // If several users share the name, the last match wins.
            for (int i = 0; i < users.size(); i++) {
                User user = (User)users.elementAt(i);
                if (user.name.equals(getUserName())) {
                    stored = user;
                }
            }
            // An unmatched non-empty name creates a new user; an empty or null name with no match
            // leaves stored null, and Login then does nothing.
            if (stored == null && getUserName() != null && getUserName().length() > 0) {
                // new user
                stored = new User();
                stored.name = getUserName();
            }
            
            if (stored != null) {
                // Only the MD5 sum of the typed password is set on the user before login.
                stored.password = CryptoUtil.md5Sum(getPassword());
                // While a logout is in progress, the Dm80 connection is dropped before the new
                // login starts.
                if (Session.get().isLoggingOut()) {
                    Dm80Handler.get().disconnect();
                }
                Session.get().loginUser(stored);
            }
            
            return false;
        } 
        else if (TmCmd.ShowSettings.equals(message)) {
            SettingsPage.get().showLoading();
            return false;
        }
        else if (TmCmd.Cancel.equals(message)) {
            Session.get().logoutUser();
            return false;
        }
        else if ("SelectUser".equals(message)) {            
            // For "other user", the field is cleared, shown and focused; for a listed user, it is
            // hidden, filled with that name, and focus moves to the password.
            String value = getUsernameList().getRadioGroup().getSelectedRadioButton().getValue();
            if (OTHER_USER.equals(value)) {
                getUsernameTextField().setVisible(true);
                getUsernameTextField().setText("");
                getUsernameTextField().requestFocus();
            } else {
                getUsernameTextField().setVisible(false);
                getUsernameTextField().setText(value);
                getPasswordTextField().requestFocus();
            }
            return false;
        }
        else {
            return super.onMessage(message, target);
        }
    }
}
