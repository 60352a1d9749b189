/*
 * Declares a read-only view of a visit: operator, times, key, names, exception and state checks,
 * plus a storage id.
 */
package se.jalrizo.mobile.dm80.data;

import java.util.Date;

public interface VisitInterface {
	public String getOperator();
	public Date getStartTime();
	public Date getEndTime();
	public String getKey();
	public String getPersonName();
	public String getName();
	public boolean hasException();
	public int getStorageId();
	public boolean isStarted();
	public boolean isFinished();
	
}
