/*
 * Abstract long-running command with id 0x33 that sends no parameters and then waits for
 * completion.
 */
package se.jalrizo.mobile.lock.commands;

public abstract class RunCalibrationCommand extends LongRunningCommand {

	public int cmdId() {
		return 0x33;
	}

}
