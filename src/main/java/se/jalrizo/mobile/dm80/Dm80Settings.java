/*
 * Supplies the limits Dm80Client reads: keep-alive timeout and request timeout in seconds, and the
 * retry limit. defaultSettings returns the SessionSettings defaults and is used until setSettings.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.SessionSettings;

public interface Dm80Settings {

    public static Dm80Settings defaultSettings = new Dm80Settings() {

        public long keepAliveTimeout() {
            return SessionSettings.DEFAULT_KEEP_ALIVE_TIMEOUT;
        }

        public long maxRetryCount() {
            return SessionSettings.DEFAULT_REQUEST_MAX_RETRY_COUNT;
        }

        public long requestTimeout() {
            return SessionSettings.DEFAULT_REQUEST_TIMEOUT;
        }

    };

    public long keepAliveTimeout();

    public long maxRetryCount();

    public long requestTimeout();
}
