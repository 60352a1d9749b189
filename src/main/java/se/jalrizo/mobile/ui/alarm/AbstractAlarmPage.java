/*
 * Base for alarm detail pages. setAlarmInfo must be called with a non-null Alarm before
 * populateScreen. populateScreen sets the title and builds a north header with the patient's name,
 * street, postal line and phone numbers, or only the alarm code when the name is empty. The
 * container factories pass the subclass's phone-link choice on to visit containers.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;

public abstract class AbstractAlarmPage extends AbstractBasePage {
    Alarm alarmInfo;
    
    /**
     * Set to return true if phone numbers should be turned into prompts using tel://.
     * @return true if phone numbers should be displayed as links. 
     */
    boolean showPhoneNumbersAsLinks () {
        return false;
    }

    public Alarm getAlarm() {
        return alarmInfo;
    }

    public void setAlarmInfo(Alarm _alarmInfo) {
        this.alarmInfo = _alarmInfo;
        // When a service list exists, this guarantees that performedServices is non-null. Existing
        // performed services are kept.
        if (alarmInfo.serviceList != null && alarmInfo.performedServices == null) {
            alarmInfo.performedServices = new Vector<>();
        }
    }
    
    public void populateScreen (Screen screen) {
        // Needs alarmInfo and alarmInfo.personInfo to be non-null, because both are dereferenced
        // here.
        setTitle(alarmInfo.alarmTypeDescription);

	    screen.parseAuthorStyle("layout: borderlayout");
	
	    Widget patientContainer = new Widget("patientcontainer");
	    patientContainer.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");
	    String patientName = alarmInfo.personInfo.getName();
	    
	    if (patientName.length() > 0) {
	        PersonInfo personInfo = alarmInfo.personInfo;
	        // Small displays get the default font. Larger ones show the name in a large font.
	        patientContainer.add(newLabelItem(patientName, isSmallDisplay() ? null : "font-size:large;"));
            patientContainer.add(newValueItem(personInfo.address));
            // Zip "12345" with city "Town" gives "12345 Town", city alone gives "Town", and
            // neither gives an empty item that is still added.
            StringBuffer address = new StringBuffer();
            if (personInfo.zipCode != null) {
                address.append(personInfo.zipCode);
                address.append(' ');
            }
            if (personInfo.city != null) {
                address.append(personInfo.city);
            }
            patientContainer.add(newValueItem(address.toString()));
            Widget[] phoneNumbers = UiUtil.getPhoneNumberWidgets(personInfo.phoneNo, showPhoneNumbersAsLinks());
            for (int i = 0; i < phoneNumbers.length; i++) {
            	patientContainer.add(phoneNumbers[i]);
            }
	    }
	    else {
	        // With no patient name, the alarm code is the only header content.
	        patientContainer.add(newValueItem(alarmInfo.alarmCode));
	    }
        screen.add(patientContainer);
	}
    
    VisitContainer newLatestVisitsContainer (Vector latestVisits) {
    	return new VisitContainer(showPhoneNumbersAsLinks(), Texts.LABEL_LATESTVISITS, latestVisits);
    }

    VisitContainer newPlannedVisitsContainer (Vector plannedVisits) {
    	return new VisitContainer(showPhoneNumbersAsLinks(), Texts.LABEL_PLANNEDVISITS, plannedVisits);
    }
    LatestAlarmContainer newLatestAlarmContainer (Vector latestAlarms) {
        return new LatestAlarmContainer(Texts.LABEL_LATESTALARMS, latestAlarms);
    }
	
    protected Text newLabelItem (String labelText) {
        // Uses reference comparison. Only the exact Texts constants get the plain style, and any
        // other string is underlined, even one with equal text.
        if (Texts.LABEL_REGISTERED != labelText && Texts.LABEL_ANSWERED != labelText && Texts.LABEL_CLOSED != labelText) {
            return super.newLabelItem(labelText, "font-style: underlined");
        }
        else {
            return super.newLabelItem(labelText); 
        }
    }

}
