/*
 * Reads the fixed header that starts every lock reply from a DataInputStream: command id, status,
 * battery level, a six-byte timestamp and, when bytes remain, a payload length. The header loop
 * repeats until a reply other than a bad-command one is read, so the fields always describe a
 * usable reply. Callers then check the status with throwLockExceptionIfStatusCodeWithError, which
 * turns any code other than LockConstants.ERROR_NO_ERROR into a LockException.
 */
package se.jalrizo.mobile.lock.responses;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import se.jalrizo.mobile.lock.LockConstants;
import se.jalrizo.mobile.lock.LockException;
import se.jalrizo.mobile.lock.util.ClassUtil;
import se.jalrizo.mobile.lock.util.Log;

public class CommandResponse {
	private int cmdId;
	private int statusCode;
	private int batteryLevel;
	private Date date;
	private int dataLength;

	public int cmdId() {
		return cmdId;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}
	
	public Date getLockDate() {
		return date;
	}
	
	public int dataLength(){
		return dataLength;
	}     

	public CommandResponse(DataInputStream data) throws IOException {
		parseCommonData(data);
	}	
	
	/**
	 * Fields are read in this fixed order as three big-endian signed 16-bit shorts, the six date
	 * bytes, then an optional 32-bit length, so the stream must sit at the start of a header.
	 */
	protected void parseCommonData(DataInputStream data) throws IOException {
		do {
			Log.debug("Parsing " + ClassUtil.getClassName(this));
			
			cmdId = data.readShort();
			 statusCode = data.readShort();
			Log.debug("statusCode=" +statusCode);
			batteryLevel = data.readShort();
			Log.debug("batteryLevel="+batteryLevel);
			date = readDate(data);
			if(data.available() > 0){
				dataLength = data.readInt();	
			}
			// A bad-command response (id 2) is skipped and parsing continues with the next message.
			if(cmdId == 2){
				Log.debug("Skipping bad message.");
				skipData(data, dataLength);
			}
		} while(cmdId == 2);
	}
	
	/**
	 * skipBytes may skip fewer bytes than asked, so the loop repeats; when it skips none, one byte
	 * is read to tell end of stream (stop) from a stall (count that byte and go on); a negative
	 * length is rejected.
	 */
	private static void skipData(DataInputStream data, int length) throws IOException {
		if(length < 0)
			throw new IOException("Invalid data length: " + length);
		int remaining = length;
		while(remaining > 0) {
			int skipped = data.skipBytes(remaining);
			if(skipped <= 0) {
				if(data.read() < 0)
					break;
				skipped = 1;
			}
			remaining -= skipped;
		}
	}
	
	/**
	 * Six unsigned bytes: years since 2000, month 1 to 12, day, hour, minute, second; a month byte
	 * of 3 becomes Calendar's 2. Fields not set here, such as milliseconds, keep the current
	 * time's values.
	 */
	protected Date readDate(DataInputStream data) throws IOException {
		int year = 2000 + data.read();
		int month = data.read();
		int day = data.read();
		int hour = data.read();
		int min = data.read();
		int sec = data.read();
		
		Calendar cal  = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);


		return cal.getTime();
	}
	
	public void throwLockExceptionIfStatusCodeWithError() throws LockException {
		if(statusCode != LockConstants.ERROR_NO_ERROR) 
			throw new LockException(statusCode);
	}

}
