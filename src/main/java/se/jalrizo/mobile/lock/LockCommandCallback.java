/*
 * Receives a Lock operation's outcome: the lock on success, an error code on failure.
 */
package se.jalrizo.mobile.lock;

public interface LockCommandCallback {
	void onSuccess(Lock lock);
	void onFailure(int error);
}
