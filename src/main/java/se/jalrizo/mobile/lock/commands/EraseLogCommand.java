/*
 * Command with id 0x15 and no parameters, sent and answered through the BaseCommand defaults.
 */
package se.jalrizo.mobile.lock.commands;

public class EraseLogCommand extends BaseCommand {
	public int cmdId() {
		return 0x15;
	}
}
