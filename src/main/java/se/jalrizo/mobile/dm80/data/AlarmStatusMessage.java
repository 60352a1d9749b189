/*
 * Plain holder for an alarm code, alarm number and status string.
 */
package se.jalrizo.mobile.dm80.data;

public class AlarmStatusMessage {
	public String alarmCode;
	public String alarmNo;
	public String status; 
	
	public AlarmStatusMessage(){}
}
