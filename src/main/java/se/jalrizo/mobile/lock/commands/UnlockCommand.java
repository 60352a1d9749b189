/*
 * Long-running command with id 0x28 and no parameters that waits for the lock to finish.
 */
package se.jalrizo.mobile.lock.commands;

public class UnlockCommand extends LongRunningCommand {
    public int cmdId() {
        return 0x28;
    }
}
