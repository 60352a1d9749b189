/*
 * A vertical container that shows a date's time in bold, adds the date below when it is not today
 * and the short form was not asked for, and shows "??:??" for a null date.
 */
package se.jalrizo.mobile.ui;

import java.util.Date;

import org.kalmeo.kuix.widget.Text;

import se.jalrizo.mobile.util.CalendarUtil;

public class DateTimeWidget extends Container {

    public DateTimeWidget(Date date, boolean isShort) {
        super(true);

        Text timeTextWidget = new Text();
        timeTextWidget.parseAuthorStyle("font-style: bold; ");
        add(timeTextWidget);
        
        if (date != null) {
            // Any formatting exception is swallowed, leaving the time text empty or the date line
            // missing.
            try {
                timeTextWidget.setText(CalendarUtil.getFormattedTime(date));
                if (!isShort && !CalendarUtil.isToday(date)) {
                    Text dateTextWidget = new Text();
                    dateTextWidget.setText(CalendarUtil.getFormattedDate(date));
                    add(dateTextWidget);
                }
            }catch (Exception e) {
            }
            
        }else{
            timeTextWidget.setText("??:??");
        }

        
    }

    public DateTimeWidget(Date date) {
        this(date, false);
    }
}
