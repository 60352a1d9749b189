package se.jalrizo.mobile.dm80;

/**
 * Times are in seconds; the retry count is how many resends the client may make beyond the first
 * send.
 */
public interface Dm80Settings {

    public static Dm80Settings defaultSettings = new Dm80Settings() {

        public long keepAliveTimeout() {
            return 80;
        }

        public long maxRetryCount() {
            return 3;
        }

        public long requestTimeout() {
            return 40;
        }

    };

    public long keepAliveTimeout();

    public long maxRetryCount();

    public long requestTimeout();
}
