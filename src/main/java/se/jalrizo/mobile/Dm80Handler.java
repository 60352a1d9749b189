/*
 * Runs two DM80 client connections, a primary and a secondary, each with its own listener, and
 * forwards address and connection-mode settings to them. Sends go to the primary client, except
 * sendFirstOnSecondary. The listeners turn connection events into title-bar warnings, log entries
 * and re-login calls on Session. The flag isProperlyDisconnected is shared by both listeners:
 * disconnect() sets it and any new connection attempt clears it, which tells a deliberate
 * disconnect apart from a lost connection.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.dm80.Dm80Client;
import se.jalrizo.mobile.dm80.LoginRequest;
import se.jalrizo.mobile.dm80.LogoutPost;
import se.jalrizo.mobile.dm80.OutgoingMessage;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.TitleBar;

public class Dm80Handler {

	private Dm80Client primaryClient;

	private Dm80Client secondaryClient;

	/**
	 * Set by disconnect() and cleared by dm80ClientConnecting on either client, so a drop after a
	 * fresh connection attempt counts as a lost connection.
	 */
	private boolean isProperlyDisconnected = false;

	public static Dm80Handler get() {
		return TmMIDlet.get().getDm80Handler();
	}

	public Dm80Handler() {
		// Each client gets a separate listener, which compares its client field with primaryClient
		// by identity to pick the warning mode and log prefix.
		primaryClient = new Dm80Client(new Dm80ClientListener());
		secondaryClient = new Dm80Client(new Dm80ClientListener());
	}

	public void setPrimaryAddress(String address) {
		primaryClient.setAddress(address);
	}

	public void setSecondaryAddress(String address) {
		secondaryClient.setAddress(address);
	}

	public String getPrimaryAddress() {
		return primaryClient.getAddress();
	}

	public String getSecondaryAddress() {
		return secondaryClient.getAddress();
	}

	public void setConnectionMode(int mode) {
		primaryClient.setConnectionMode(mode);
		secondaryClient.setConnectionMode(mode);
	}

	public void disconnect() {
		// The flag is set before the clients are told to disconnect, so any disconnected callback
		// raised by these calls cancels the queue check instead of logging in again.
		isProperlyDisconnected = true;
		primaryClient.disconnect();
		secondaryClient.disconnect();
	}

	public boolean isConnected() {
		return primaryClient.isConnected() || secondaryClient.isConnected();
	}

	public void send(OutgoingMessage dm80MessageData) {
		primaryClient.send(dm80MessageData);
	}

	/**
	 * sendFirstOnSecondary is the only method here that sends on the secondary client.
	 */
	public void sendFirst(OutgoingMessage dm80MessageData) {
		primaryClient.sendFirst(dm80MessageData);
	}

	public void sendFirstOnSecondary(OutgoingMessage dm80MessageData) {
		secondaryClient.sendFirst(dm80MessageData);
	}


	private class Dm80ClientListener implements Dm80Client.IDm80ClientListener {

		private Dm80Client client;

		public void setClient(Dm80Client client) {
			this.client = client;
		}

		public void dm80ClientConnected() {
			dm80ClientDebug("Connected.");
			if (client == primaryClient) {
				TitleBar.enableWarningMode1(false);
			} else {
				TitleBar.enableWarningMode2(false);
			}
			// A login is only requested when the first queued message is not already a
			// LoginRequest, so a queued login is not doubled; this runs for either client.
			if (!(client.getFirstMsgInQueue() instanceof LoginRequest)) {
				Session.get().loginUserAgain();
			}
		}

		public void dm80ClientConnecting() {
			isProperlyDisconnected = false;
		}

		public void dm80ClientDisconnected() {
			// When the user is not logged in or the disconnect was deliberate, no reconnect is
			// tried.
			if (!Session.get().isLoggedIn() || isProperlyDisconnected) {
				TaskHandler.get().cancelTmQueueCheck();
			} else {
				dm80ClientDebug("Lost connection.");
				// Outside keep-alive mode a lost connection is only logged.
				if (client.getConnectionMode() == Dm80Client.CONNECTION_MODE_KEEP_ALIVE) {
					if (client == primaryClient) {
						Session.get().loginUserAgain();
					} else {
						Session.get().loginUserToSecondaryDm80();
					}
				}
			}
		}

		private String getSource(Dm80Client client) {
			// Any client not identical to primaryClient, null included, is labelled DM80-2.
			return client == primaryClient ? "DM80-1" : "DM80-2";
		}

		public void dm80ClientDebug(String text) {
			EventLog.add(new StringBuffer(getSource(client)).append(": ")
					.append(text).toString());
		}

		public void dm80ClientError(String text, Throwable e) {
			EventLog.addError(new StringBuffer(getSource(client)).append(": ")
					.append(text).append(e != null ? e.getMessage() : "")
					.toString(), e);
		}

		public void dm80ClientReceivedData(Object incomingData) {
			// Alarms record the client they arrived on, then every received object goes to
			// AlarmHandler.
			if (incomingData instanceof Alarm) {
				((Alarm) incomingData).sender = client;
			}
			AlarmHandler.get().handleReceivedData(incomingData);
		}

		public void dm80ConnectionAttemptFailed(int attemptCount) {
			dm80ClientDebug("Failed to connect.");
			// Warnings start from the third failed attempt; attempts 1 and 2 are only logged.
			if (attemptCount >= 3) {
				if (client == primaryClient) {
					TitleBar.enableWarningMode1(true);
				} else if (client == secondaryClient) {
					TitleBar.enableWarningMode2(true);
				}
				// Both clients are then shut down when nobody is logged in or the pending first
				// message is a logout, which also sets isProperlyDisconnected.
				if (!Session.get().isLoggedIn()
						|| client.getFirstMsgInQueue() instanceof LogoutPost) {
					Dm80Handler.get().disconnect();
				}
			}
		}
	}

}
