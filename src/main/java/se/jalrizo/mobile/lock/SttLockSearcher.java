/*
 * Searches for nearby locks over Bluetooth and reports through LockSearchCallback. The raw search
 * keeps only addresses with one of two fixed prefixes. Two wrappers build on it: one maps the
 * addresses to stored person info, and the other asks each found lock for its configuration in
 * turn.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;
import java.util.Vector;

import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.lock.bt.J2meBluetoothLockSearcher;
import se.jalrizo.mobile.lock.util.Log;

public class SttLockSearcher {
	public static interface LockSearchCallback {
		void onSearchFinished(Vector lockAddresses);

		void onSearchFailed();
	}

	/**
	 * Runs the Bluetooth search on its own low-priority thread; callbacks fire on whatever thread
	 * the searcher uses. A search that cannot start is reported as failed.
	 */
	public void searchForLocks(final LockSearchCallback lockSearchCallback) {
		Thread searchThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LockSearcher.LockSearchEventListener lockSearchEventListener = new LockSearcher.LockSearchEventListener() {
						// Addresses accumulate for the whole search and are handed over as one
						// Vector on completion.
						Vector foundLockAddresses = new Vector();

						public void onLockFound(String lockAddress) {
							// Addresses not starting with either prefix are dropped without a
							// debug line.
							if (lockAddress.startsWith("00025B") || lockAddress.startsWith("18E288")) {
								Log.debug("Found lock: " + lockAddress);
								foundLockAddresses.addElement(lockAddress);
							}
						}

						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(foundLockAddresses);
						}

						public void onSearchFailed(int resultCode) {
							Log.debug("Search failed: " + resultCode);
							lockSearchCallback.onSearchFailed();
						}

						public void onLogEvent(String s) {
							Log.debug(s);
						}
					};
					J2meBluetoothLockSearcher lockSearcher = new J2meBluetoothLockSearcher(lockSearchEventListener);
					// The listener above receives the results. An exception thrown while creating
					// or starting the searcher goes to the catch below instead.
					lockSearcher.searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
					lockSearchCallback.onSearchFailed();
				}
			}
		});
		searchThread.setPriority(Thread.MIN_PRIORITY);
		searchThread.start();
	}

	public void searchForLocksWithPersonInfo(final LockSearchCallback lockSearchCallback) {
		searchForLocks(new LockSearchCallback() {
			public void onSearchFinished(Vector lockAddresses) {
				Vector persons = new Vector();
				Enumeration lockIds = lockAddresses.elements();
				while (lockIds.hasMoreElements()) {
					Object lockId = lockIds.nextElement();
					if (lockId instanceof String) {
						// The lock storage turns the address into a person key, then the key is
						// turned into person info. Addresses without a match are left out, so the
						// Vector handed on holds PersonInfo objects, not addresses.
						String key = SttLockStorage.get().personKeyByBtAddress((String) lockId);
						PersonInfo person = TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findPersonInfoByKey(key);
						if (person != null) {
							persons.addElement(person);
						}
					}
				}
				lockSearchCallback.onSearchFinished(persons);
			}

			public void onSearchFailed() {
				lockSearchCallback.onSearchFailed();
			}
		});
	}

	public void searchForNewLockAndGetConfiguration(final LockCommandCallback lockConfigurationCallback) {
		LockSearchCallback callback = new LockSearchCallback() {
			// The last lock that answered with a configuration; a later success replaces an
			// earlier one.
			Lock foundLock;
			boolean isAnswered;
			public void onSearchFinished(Vector lockAddresses) {
				Enumeration lockIds = lockAddresses.elements();
				while (lockIds.hasMoreElements()) {
					Object lockId = lockIds.nextElement();
					if (lockId instanceof String) {
						String id = (String) lockId;
						Lock notConfiguredLock = new Lock(id);
						// Reset before each request, so the wait below waits for this lock's
						// answer and not a previous one.
						isAnswered = false;
						notConfiguredLock.requestConfiguration(new LockCommandCallback() {
							public void onSuccess(Lock configuredLock) {
								foundLock = configuredLock;
								notifyListener();
							}

							public void onFailure(int error) {
								notifyListener();
							}

							void notifyListener() {
								// The wait and notify share the searcher's monitor; isAnswered tells
								// the wait that this lock has answered.
								synchronized (SttLockSearcher.this) {
									isAnswered = true;
									SttLockSearcher.this.notify();
								}
							}
						});
						// Locks are configured one at a time, and the loop moves to the next
						// address only after this one answered or the wait was interrupted.
						synchronized (SttLockSearcher.this) {
							try {
								// Blocks until the configuration callback has answered, also when
								// it answered before this wait started.
								while (!isAnswered) {
									SttLockSearcher.this.wait();
								}
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
				// For example, two addresses where the first fails and the second succeeds end in
				// onSuccess with the second lock. If none succeed or none are found, onFailure
				// gets 0.
				if (foundLock==null) {
					lockConfigurationCallback.onFailure(0);
				} else {
					lockConfigurationCallback.onSuccess(foundLock);
				}
			}

			public void onSearchFailed() {
				Log.debug("OnSearchFailed()");
				lockConfigurationCallback.onFailure(0);
			}
		};

		searchForLocks(callback);
	}
}
