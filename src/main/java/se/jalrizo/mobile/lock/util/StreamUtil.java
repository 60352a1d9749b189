/*
 * Writes a Date as six bytes in the layout CommandResponse.readDate reads: years since 2000,
 * 1-based month, day, hour, minute, second. OutputStream.write keeps only the low 8 bits of each
 * value.
 */
package se.jalrizo.mobile.lock.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class StreamUtil {
	
	public static void writeDate(Date date, OutputStream writer) throws IOException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR) - 2000;
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		writer.write(year);
		writer.write(month+1);
		writer.write(day);
		
		writer.write(hour);
		writer.write(minute);
		writer.write(second);
	}

}
