package se.jalrizo.mobile.ui;

import org.kalmeo.util.worker.WorkerTask;

import se.jalrizo.mobile.EventLog;

/**
 * An abstract task to be put by a worker task.<br>
 * <p>
 * Exceptions and errors thrown by <code>runProtected()</code> are
 * handled here.<br>
 * See <code>WorkerTask.run()</code>
 *
 */
public abstract class TmWorkerTask implements WorkerTask{
	
	/**
	 * Runs the task, catches all exceptions and errors, logs them and
	 * shows the event log page if one occurs. 
	 */
	public boolean run() {
		// Errors are caught as well as exceptions so a failing task cannot stop the worker. Each
		// failure is logged and the event log page is shown.
		try{
			return runProtected();
		}catch(Exception e){
			EventLog.addError(e.getMessage(), e);
			EventLogPage.get().show();
		}catch(java.lang.Error e){
			EventLog.addError(e.getMessage(), e);
			EventLogPage.get().show();
	
		}
		// Reached only after a failure. Returning true ends the task rather than rerunning the
		// failed task.
		return true;
	}
	
	/**
	 * To be implemented which should be done using this exception free task.
	 * @return the value returned by <code>run()</code>
	 */
	public abstract boolean runProtected();
}
