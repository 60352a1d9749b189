/*
 * Polls the lock for the state of its current operation. The response parser writes into the
 * owning command. A first data byte of 1 marks an operation in progress, a second byte of 1 marks
 * success, and a longer reply adds an 8-byte status string. Replies with fewer than two data bytes
 * leave the previous values untouched.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetStatusCommand extends BaseCommand {
    public static class StatusResponse extends CommandResponse {
        private final GetStatusCommand owner;

        public StatusResponse(GetStatusCommand self, DataInputStream inputStream) throws IOException {
            super(inputStream);
            owner = self;
            if (dataLength() < 2) {
            	Log.debug("Empty status response!");
            	return;
            }
            // Any byte value other than 1, including end of stream (-1), reads as false.
            owner.isOperationInProgress = (inputStream.read() == 1);
            owner.operationSucceeded = (inputStream.read() == 1);
            // Any length above 2 reads exactly eight more bytes, whatever the declared length, and
            // decodes them with the platform default charset.
            if (dataLength() > 2) {
            	Log.debug("Status response > 2, " + dataLength());
            	byte[] status = new byte[8];
            	inputStream.read(status);
            	owner.statusString = new String(status);
            } else
            	owner.statusString = null;
        }
    }
    
    private boolean isOperationInProgress;
    private boolean operationSucceeded;
    private String statusString;
    
    public int cmdId() {
        return 12;
    }

    public void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        new StatusResponse(this, connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
    }

    public boolean isOperationInProgress() {
        return isOperationInProgress;
    }

    public boolean operationSucceeded() {
        return operationSucceeded;
    }

    public String statusString() {
    	return statusString;
	}
}
