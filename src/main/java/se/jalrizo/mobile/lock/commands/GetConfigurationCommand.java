/*
 * Requests the lock's configuration and keeps it on the command. The nested response reads the
 * reply header and throws on an error status. It then parses a LockConfiguration from the rest of
 * the stream and assigns it to the owning command, where getConfiguration exposes it.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.LockConfiguration;
import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetConfigurationCommand extends BaseCommand {
    public static class ConfigurationResponse extends CommandResponse {
        private final GetConfigurationCommand owner;

        public ConfigurationResponse(GetConfigurationCommand self,
                DataInputStream inputStream) throws IOException {
            super(inputStream);
            owner = self;
            throwLockExceptionIfStatusCodeWithError();
            // The status is checked before this, so an error reply leaves configuration null
            // instead of parsing a payload.
            owner.configuration = new LockConfiguration();
            owner.configuration.readFromStream(inputStream);
            Log.debug(owner.configuration.toString());
        }
    }

    private LockConfiguration configuration = null;
    
    public int cmdId() {
        return 0x32;
    }
    
    public LockConfiguration getConfiguration() {
        return configuration;
    }
    
    /**
     * Overload that ignores its array and delegates to the two-argument handler.
     */
    protected void handleResponse(TBDN tbdn, LockConnection connection, int[] ignored) throws IOException {
    	handleResponse(tbdn, connection);
    }
    
    protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        new ConfigurationResponse(this, connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
    }
}
