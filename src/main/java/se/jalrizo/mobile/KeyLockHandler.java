/*
 * Locks the screen after key inactivity. A Timer task polls the canvas's last key activity every
 * half timeout, and once the idle time passes the timeout it calls onKeyInactivity. That call
 * shows a lock popup if locking is enabled and none is shown, and it purges old finished visits
 * while the alarms or visits page is visible. Unlocking goes through chained popups: star on the
 * lock popup opens a five-second soft-right unlock prompt, and if that prompt times out the lock
 * popup is shown again. The enabled flag is kept in a Floggy-persisted KeyLockSetting that is
 * loaded lazily.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.util.CalendarUtil;

public class KeyLockHandler {

	/**
	 * Created on the first schedule and reused afterwards.
	 */
	private static Timer keyLockTimer;

	private static TimerTask keyActivityTimerTask;

	/**
	 * Milliseconds, 20 s by default; a value of zero or less stops scheduling and makes
	 * isKeyLockEnabled false.
	 */
	private static long keyLockTimeout = 20000;

	private static KeyLockSetting keyLockSetting = null;

	/**
	 * Holds the activity Date already handled and is compared by reference, so one idle period
	 * triggers onKeyInactivity only once until the canvas reports a new Date.
	 */
	static Date lastHandledInactivityTime = null;

	/**
	 * Non-null while the lock popup is shown; only hideLockPopup clears it.
	 */
	static PopupBox lockPopup;

	static public void setKeyLockTimeoutInSeconds(int seconds) {
		// For example, 30 becomes 30000 ms.
		keyLockTimeout = seconds * 1000;
	}

	static public void enableKeyLock(boolean enable) {
		if (keyLockSetting == null) {
			// The stored setting, if there is one, is loaded first so that object is the one
			// changed and saved.
			loadStoredKeyLockSetting();
		}
		keyLockSetting.enabled = enable;
		storeKeyLockSetting();
	}

	static public boolean isKeyLockEnabled() {
		if (keyLockSetting == null) {
			loadStoredKeyLockSetting();
		}
		// Needs both the stored flag and a positive timeout.
		return keyLockSetting.enabled && keyLockTimeout > 0;
	}

	static public boolean isTimerTaskActive() {
		return keyActivityTimerTask != null;
	}

	static public void scheduleKeyActivityTimerTask() {
		if (keyLockTimer == null) {
			keyLockTimer = new Timer();
		}
		// Any earlier task is cancelled first, so only one polling task runs.
		cancelKeyLockTimerTask();
		if (keyLockTimeout <= 0) {
			return;
		}
		keyActivityTimerTask = new TimerTask() {

			public final void run() {
				Date lastKeyActivityTime = Kuix.getCanvas()
						.getLastKeyActivity();
				if (lastKeyActivityTime != lastHandledInactivityTime) {
					Date now = CalendarUtil.getTime();
					// The last key time is adjusted through CalendarUtil before it is compared
					// with CalendarUtil's current time.
					Date adjustedLastKeyActivityTime = CalendarUtil
							.getAdjustedTime(lastKeyActivityTime);
					if (now.getTime() - adjustedLastKeyActivityTime.getTime() > keyLockTimeout) {
						lastHandledInactivityTime = lastKeyActivityTime;
						onKeyInactivity();
					}
				}
			}
		};
		// Delay and period are half the timeout; with 20000 the task runs every 10 s, so locking
		// comes 20 to 30 s after the last key press.
		keyLockTimer.schedule(keyActivityTimerTask, keyLockTimeout / 2,
				keyLockTimeout / 2);
	}

	static public void cancelKeyLockTimerTask() {
		EventLog.add("Canceled KeyLockTimerTask.");
		if (keyActivityTimerTask != null) {
			keyActivityTimerTask.cancel();
		}
		keyActivityTimerTask = null;
	}

	static public void loadStoredKeyLockSetting() {
		try {
			ObjectSet keyLockSettings = PersistableManager.getInstance().find(
					KeyLockSetting.class, null /* filter */,
					null /* order */);
			// A stored record is used only when exactly one exists; zero or several, or a storage
			// error, give a new default setting.
			if (keyLockSettings.size() == 1) {
				keyLockSetting = (KeyLockSetting) keyLockSettings.get(0);
			} else {
				keyLockSetting = new KeyLockSetting();
			}
		} catch (FloggyException e) {
			EventLog.addError("Failed to get KeyLock setting.", e);
			keyLockSetting = new KeyLockSetting();
		}
	}

	static public void storeKeyLockSetting() {
		try {
			PersistableManager.getInstance().save(keyLockSetting);
		} catch (FloggyException e) {
			EventLog.addError("Failed to save KeyLock setting.", e);
		}
	}

	static public void onKeyInactivity() {
		EventLog.add("Handling key inactivity:");
		// Keys pressed on the lock popup are activity too; a second popup is not stacked on it.
		if (isKeyLockEnabled() && lockPopup == null) {
			// The current page is told before the popup is added.
			TmMIDlet.get().getCurrentPage().onKeyLockShown();
			showLockPopup();
		}
		if (MonitoredAlarmsPage.get().isShown()
				|| PlannedVisitsPage.get().isShown()) {
			if (!PhoniroHandler.get().isLoggedIn()
					&& !Session.get().getSettings().isActionMode()
					&& Session.get().getSettings().isActionMode()) {
			}
			
			// The setting is taken as seconds; for example, 3600 deletes visits older than one
			// hour.
			Date deleteBeforeTime = CalendarUtil.addSeconds(CalendarUtil.getTime(), -Session.get().getSettings().timeToStoreFinishedVisits);
			VisitStorage.get().deleteOldEntries(deleteBeforeTime);
		}
		EventLog.add("Finished handling key inactivity.");
	}

	public static PopupBox showPopupBox(String styleClass, int duration,
			Object content, int progress, String[] labels, int[] flags,
			String[] commands, String onAction) {
		// Returns null when no canvas exists yet.
		if (Kuix.getCanvas() == null) {
			return null;
		}
		PopupBox popupBox = new PopupBox() {
			private long startTime = System.currentTimeMillis();

			// The popup's onAction fires only when it is removed later than its duration after
			// creation; a popup dismissed earlier does not fire it.
			protected void onRemoved(Widget widget) {
				cleanUp();
				// duration here is the popup's own field; -1 means no timeout
				if (duration != -1
						&& System.currentTimeMillis() - startTime > duration) {
					processActionEvent();
				}
				Kuix.getCanvas().repaintNextFrame();
			}
		};
		popupBox.setStyleClass(styleClass);
		popupBox.setDuration(duration);
		popupBox.setContent(content);
		popupBox.setProgress(progress);
		popupBox.setButtons(labels, flags, commands);
		popupBox.setOnAction(onAction);
		Kuix.getCanvas().getDesktop().addPopup(popupBox);
		return popupBox;
	}

	static public Widget createMsgText(String text) {
		TextArea messageText = new TextArea();
		messageText.setStyled(true);
		messageText.setText(text);
		return messageText;
	}

	static public void showLockPopup() {
		// display lock alert text
		lockPopup = showPopupBox("tmAlert", -1,
				createMsgText(Texts.ALERT_PRESS_STAR_TO_UNLOCK),
				-1, new String[] { "*" },
				new int[] { KuixCanvas.KUIX_KEY_STAR },
				new String[] { TmCmd.ShowRightButtonUnlockPopup }, null);
		PhoniroHandler.get().onGuiLocked();
	}

	static public void hideLockPopup() {
		if (lockPopup != null) {
			// The reference is cleared so onKeyInactivity can show a new lock popup;
			// PhoniroHandler is told of the unlock even when no popup was shown.
			lockPopup.remove();
			lockPopup = null;
		}
		PhoniroHandler.get().onGuiUnlocked();
	}

	static public void showRightButtonUnlockPopup() {
		// Soft-right within 5 s runs HideLockPopup; if the popup outlives its duration, onAction
		// runs ShowLockPopup and locks again.
		showPopupBox("tmAlert", 5000,
				KeyLockHandler
						.createMsgText(Texts.ALERT_PRESS_RIGHT_TO_UNLOCK),
				-1, new String[] { Texts.CMD_UNLOCK },
				new int[] { KuixCanvas.KUIX_KEY_SOFT_RIGHT },
				new String[] { TmCmd.HideLockPopup },
				TmCmd.ShowLockPopup);
	}

	static public void showRightButtonLockPopup() {
		// Mirrors the unlock prompt: soft-right locks, and expiry runs HideLockPopup.
		showPopupBox("tmAlert", 5000, KeyLockHandler
				.createMsgText(Texts.ALERT_PRESS_TO_LOCK),
				-1, new String[] { Texts.CMD_LOCK },
				new int[] { KuixCanvas.KUIX_KEY_SOFT_RIGHT },
				new String[] { TmCmd.ShowLockPopup }, TmCmd.HideLockPopup);
	}

	static public class KeyLockSetting implements Persistable, __Persistable {
		boolean enabled;

		public KeyLockSetting() {
			// Defaults to enabled, so without a stored record locking is on.
			enabled = true;
		}

		/**
		 * -1 until storage assigns an id.
		 */
		private int __id = -1;

		public int __getId() {
			return this.__id;
		}

		public void __setId(int __id) {
			this.__id = __id;
		}

		public String getRecordStoreName() {
			return "KeyLockHandler$KeyLockSetting-98";
		}

		public void __deserialize(byte[] buffer, boolean exportId)
				throws Exception {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					buffer));

			String recordStoreVersion = PersistableMetadataManager
					.getRMSBasedMetadata(
							"se.jalrizo.mobile.KeyLockHandler$KeyLockSetting")
					.getRecordStoreVersion();

			if (recordStoreVersion == null) {
				recordStoreVersion = PersistableMetadataManager.getRMSVersion();
			}

			if (recordStoreVersion.equals("1.4.0")) {
				// For record stores of version 1.4.0 this skips four bytes, the size of the int
				// that __serialize writes before the flag.
				in.skipBytes(4);
			}

			this.enabled = in.readBoolean();
			in.close();
		}

		public byte[] __serialize(boolean exportId) throws Exception {

			FloggyOutputStream out = new FloggyOutputStream();

			// export id
			if (exportId) {
				// Only a 1 or 0 marker is written here, not the id value itself.
				int dataType = 1;
				out.writeInt(dataType);
			} else { // put null
				int dataType = 0;
				out.writeInt(dataType);
			}

			// enabled
			out.writeBoolean(this.enabled);
			out.flush();

			return out.toByteArray();
		}

		public void __delete() throws FloggyException {
		}

		public Object __getIndexValue(String indexName) {
			return null;
		}
	}

}
