/*
 * Long-running command with id 0x29 and no parameters that waits for the lock to finish.
 */
package se.jalrizo.mobile.lock.commands;

public class LockCommand extends LongRunningCommand {
    public int cmdId() {
        return 0x29;
    }
}
