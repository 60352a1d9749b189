/*
 * Sends a LockConfiguration to the lock with id 0x33; its serialized bytes form the
 * length-prefixed parameter block, and the reply is checked by the BaseCommand default.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.LockConfiguration;

public class SetConfigurationCommand extends BaseCommand {
	private LockConfiguration configuration;

	public SetConfigurationCommand(LockConfiguration config) {
		this.configuration = config;
	}

	@Override
	protected byte[] getParamData() throws IOException {
		// The configuration is serialized into memory first so that BaseCommand can write its
		// length ahead of the bytes.
		ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream();
		configuration.writeToStream(new DataOutputStream(bufferedStream));
		return bufferedStream.toByteArray();
	}
	
    public int cmdId() {
        return 0x33;
    }
}
