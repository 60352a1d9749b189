/*
 * Base for commands the lock completes asynchronously. After the normal reply is checked, it polls
 * GetStatusCommand on the same connection every half second until the lock stops reporting an
 * operation in progress. A poll past the timeout raises TimedOutException. A finished operation
 * not marked as succeeded raises LockException carrying the lock's status string. The cancel flag
 * is only set here and is read by subclasses.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LockException;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.TimedOutException;

public abstract class LongRunningCommand extends BaseCommand {
	public static final long DEFAULT_TIMEOUT = 30000;
	protected boolean isCancelled;
    private long timeout;

    public LongRunningCommand() {
        this(DEFAULT_TIMEOUT);
    }
    
    public LongRunningCommand(long timeout) {
        this.timeout = timeout;
    }

    @Override
    protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        super.handleResponse(tbdn, connection);
        waitForOperationFinish(tbdn, connection);
    }
    
    protected void waitForOperationFinish(TBDN tbdn, LockConnection connection) throws IOException {
        // The deadline is fixed once, before the first poll; with the 30000 ms default and 500 ms
        // sleeps, that allows roughly 60 polls.
        long whenToTimeout = System.currentTimeMillis() + timeout; 
        GetStatusCommand status = new GetStatusCommand();
        status.execute(tbdn, connection);
        while (status.isOperationInProgress()) {
            try {
                // An interrupt during the sleep is swallowed and polling continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // The check runs after sleeping, so the exception comes at the first check past the
            // deadline rather than exactly at it.
            if (whenToTimeout < System.currentTimeMillis())
                throw new TimedOutException();
            status.execute(tbdn, connection);
        }
        if (!status.operationSucceeded()) {
        	String data = status.statusString();
        	if (data == null) data = "";
            throw new LockException("Failed long running operation. " + data);
        }
    }
    
    public void cancel() {
    	isCancelled = true;
    }
    
    public boolean isCancelled() {
    	return isCancelled;
    }
}
