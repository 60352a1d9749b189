/*
 * Builds Kuix widgets for the UI: phone numbers as plain text or as buttons that dial, popup
 * buttons that close the current alert once pressed, and styled label and value items. It also
 * turns a person into an unplanned visit and loads it into the shared VisitPage.
 */
package se.jalrizo.mobile.ui;

import javax.microedition.io.ConnectionNotFoundException;

import org.kalmeo.kuix.util.Insets;
import org.kalmeo.kuix.widget.Button;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.StringUtil;

/**
 * Contains various utility methods for user interface construction.
 */
public class UiUtil {
    /**
     * With asLink false, returns a bare Text. Otherwise it wraps the Text in a Button, and the
     * Button dials only if at least one digit could be pulled from the number.
     */
    public static Widget getPhoneNumberWidget (String phoneNumber, boolean asLink) {
        Text label = new Text();
        label.setText(phoneNumber);
        if (asLink) {
            Button link = new Button();
            StringBuffer cleanPhoneNumber = new StringBuffer();
            for (int i = 0; i < phoneNumber.length(); i++) {
                char charAt = phoneNumber.charAt(i);
                // Characters with codes 32, 47 and 45 are skipped. Any other character is parsed
                // as a digit.
                if (charAt != 32 && charAt != 47 && charAt != 45) {
                    try {
                        String numberText = phoneNumber.substring(i, i + 1);
                        // parseInt is the digit test. The first character that fails ends the
                        // scan, so "123 x45" yields "123". A number that starts with such a
                        // character, like "+46", yields no digits at all.
                        Integer.parseInt(numberText);
                        cleanPhoneNumber.append(numberText);
                    }
                    catch (NumberFormatException e) {
                        break;
                    }
                }
            }
            // With no digits, the Button still shows the number but gets no action and no "link"
            // style.
            if (cleanPhoneNumber.length() > 0) {
                link.setOnAction(TmCmd.getActionString(TmCmd.Call, cleanPhoneNumber.toString()));
                link.setStyleClass("link");
            }
            link.add(label);
            return link;
        }
        else {
            return label;
        }
    }

    /**
     * A null input gives an empty array. Otherwise each comma-separated piece becomes its own
     * widget, in order.
     */
    public static Widget[] getPhoneNumberWidgets (String phoneNumber, boolean asLink) {
        if (phoneNumber == null) {
            return new Widget[0];
        }
        String[] numbers = StringUtil.split(phoneNumber, ',');
        Widget[] widgets = new Widget[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            widgets[i] = getPhoneNumberWidget(numbers[i], asLink);
        }
        return widgets;
    }

    /**
     * A ConnectionNotFoundException is logged, not rethrown, so callers never learn that dialing
     * failed.
     */
    public static void call (String number) {
        try {
            TmMIDlet.get().platformRequest("tel:" + number);
        }
        catch (ConnectionNotFoundException e) {
            EventLog.addError("Failed dialing.", e);
        }
    }
	
	/**
	 * The anonymous subclass hides the current alert after normal action handling, so any popup
	 * button also closes its popup. A null command gives a button that only closes the alert.
	 * Padding and margin are fixed at 5,2,5,2, whatever the style sheet says.
	 */
	public static Button createButton(final String buttonText, String commandString) {
		Button button = new Button() {
			public boolean processActionEvent() {
				super.processActionEvent();
				TmAlerts.hideCurrentAlert();
				return true;
			}
			public Insets getPadding() {
				return new Insets(5, 2, 5, 2);
			}
			public Insets getMargin() {
				return new Insets(5, 2, 5, 2);
			}
		};
		// Label
		if (buttonText != null) {
			button.add(new Text().setText(buttonText));
		}
		
		// Action String
		if (commandString != null) {
			button.setOnAction(commandString);
		}
		return button;
	}
	
	/**
	 * Returns null and leaves VisitPage untouched when personInfo is null. Otherwise the new Visit
	 * is marked as unplanned, and the lock type is kept as its presence verification method.
	 */
	public static VisitPage showPersonInfoPage(final PersonInfo personInfo, String lockType) {
		if (null == personInfo) {
			return null;
		}
		Visit visit = new Visit();
		
		visit.setPersonInfo(personInfo);
		visit.name = Texts.VALUE_UNPLANNED_VISIT;
		visit.presenceVerificationMethod = lockType;
		// True only for these two lock names. Any other value, including "None", gives false.
		visit.isUnlockedByBtLock = "PHONIRO-LOCK".equals(lockType) 
				|| "STT-LOCK".equals(lockType);
		
		// VisitPage is a singleton, so this replaces whatever visit it held before. The page is
		// then switched to its loading state.
		VisitPage.get().setVisit(visit);
		VisitPage.get().showLoading();
		
		return VisitPage.get();
	}
	
	public static VisitPage showPersonInfoPage(final PersonInfo personInfo) {
		return showPersonInfoPage(personInfo, "None");
	}
    
	/**
	 * Null or empty valueString falls back to defaultString. The style is applied only when it is
	 * non-empty.
	 */
	public static TextArea newValueItem(final String valueString,
			final String style, final String defaultString) {
		TextArea valueItem = new TextArea();
		if (valueString != null && valueString.length() > 0) {
			valueItem.setText(valueString);
		} else {
			valueItem.setText(defaultString);
		}
		if (style != null && style.length() > 0) {
			valueItem.parseAuthorStyle(style);
		}
		return valueItem;
	}
	
	public static Text newLabelItem(final String label, final String style) {
		Text labelItem = new Text();
		labelItem.setText(label);
		if (style != null && style.length() > 0) {
			labelItem.parseAuthorStyle(style);
		}
		return labelItem;
	}

}
