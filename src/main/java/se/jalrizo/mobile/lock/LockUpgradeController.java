/*
 * Shows upgrade progress for one lock and reports the outcome. Progress and outcome callbacks can
 * arrive on any thread, so each one pushes its UI work onto the Kuix worker. There the popup is
 * created on the first progress report and then updated. On success or failure the worker removes
 * the popup, turns off the title bar loading mode and shows an alert. Firmware upgrade results are
 * sent through the DM80 handler as a report that carries the lock log received so far, and a
 * failed firmware upgrade also runs the general failure path.
 */
package se.jalrizo.mobile.lock;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;
import se.jalrizo.mobile.ui.ProgressBar;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;

public class LockUpgradeController implements UpgradeFirmwareCommand.ProgressObserver, LockCommandCallback, LockUpgradeCallback {
	private ProgressBar progressBar;
	private PopupBox progressPopup;
	private Lock lock;
	private static final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];
    /**
     * The last log received from the lock. Once taken it is reset to the shared empty array, so it
     * is not null unless onLogReceived is given null.
     */
    private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;
	private Dm80Handler dm80Handler;

	public LockUpgradeController(Dm80Handler dm80Handler, Lock lock) {
		this.dm80Handler = dm80Handler;
		this.lock = lock;
	}

	public void showProgressPopup() {
		TmAlerts.hideCurrentAlert();

		TextArea label = new TextArea();
		label.setText("Uppgraderar låset. Håll telefonen inom 10 meter från låset.");

		progressBar = new ProgressBar();
		
		Widget content = new Widget();
		content.parseAuthorStyle("layout: inlinelayout(false,left);");
		content.add(label);
		content.add(progressBar);
		
		progressPopup = Kuix.showPopupBox("tmAlert", -1, content, 0, new String[] { Texts.CMD_CANCEL }, new int[] { 80 },
				new String[] { TmCmd.CancelLockUpgrade }, null);
	}

	private void hideProgressPopup() {
		if (progressPopup != null) {
			progressPopup.remove();
			progressPopup = null;
		}
	}

	@Override
	public void onProgressChanged(final int progressInPermille) {
		Worker.instance.pushTask(new TmWorkerTask() {
			@Override
			public boolean runProtected() {
				// Creates the popup on the first report, so showProgressPopup need not be called
				// before the upgrade starts.
				if (progressPopup==null) {
					showProgressPopup();
					TitleBar.enableLoadingMode(true);
				}
				progressPopup.setProgress(progressInPermille * 100000);
				return true;
			}
		});
	}

	@Override
	public void onSuccess(Lock configuredLock) {
		Worker.instance.pushTask(new TmWorkerTask() {
			@Override
			public boolean runProtected() {
				onFinishedInWorkerThread();
				TmAlerts.alert(Texts.ALERT_LOCK_UPGRADE_SUCCESSFUL);
				return true;
			}
		});
		// onFinished runs on the calling thread right after the task is queued, so it may run
		// before the popup is removed.
		onFinished();
	}

	@Override
	public void onFailure(final int errorCode) {
		Worker.instance.pushTask(new TmWorkerTask() {
			@Override
			public boolean runProtected() {
				onFinishedInWorkerThread();
				TmAlerts.alert(Texts.ALERT_LOCK_UPGRADE_UNSUCCESSFUL);
				return true;
			}
		});
		onFinished();
	}

	protected void onFinished() {
	}

	protected void onFinishedInWorkerThread() {
		hideProgressPopup();
		TitleBar.enableLoadingMode(false);
	}
	
	@Override
	public void onFirmwareUpgradeFailure(FirmwareVersion version, int errorCode) {
		sendFirmwareUpgradeReport(version, lock, false);
		onFailure(errorCode);
	}

	@Override
	public void onFirmwareUpgradeSuccess(FirmwareVersion version) {
		// Unlike the failure path, this only sends the report and does not call onSuccess.
		sendFirmwareUpgradeReport(version, lock, true);
	}

	private void sendFirmwareUpgradeReport(FirmwareVersion version, Lock lock, boolean success) {
		dm80Handler.send(new FirmwareUpgradeReport(version, lock, success, popLogEntries()));
	}

	public void onLogReceived(LogEntry[] logEntries) {
		this.logEntries = logEntries;
	}
	
	/**
	 * Hands over the stored log and resets it, so each report carries a given log only once.
	 */
	public LogEntry[] popLogEntries() {
        LogEntry[] entries = logEntries;
        logEntries = EMPTY_LOG_ENTRY_ARRAY;
        return entries;
	}

	public void cancelUpgrade() {
		lock.cancelUpgrade();
	}
}
