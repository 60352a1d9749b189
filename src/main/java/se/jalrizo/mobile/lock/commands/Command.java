/*
 * Contract for lock commands: an id, serialization onto an output stream, and execution against a
 * lock connection.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.TBDN;

public interface Command {
    public int cmdId();
    
    public void writeToStream(DataOutputStream outputStream) throws IOException;

    public void execute(TBDN tbdn, LockConnection lockConnection) throws IOException;
}
