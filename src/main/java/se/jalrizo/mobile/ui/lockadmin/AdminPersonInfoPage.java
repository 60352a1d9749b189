/*
 * Shows an administration screen for one person: an info tab with the person's address, phone
 * numbers, door code, key info and route description, followed by one tab per lock in the person's
 * data that displays that lock's configuration as choice lists. Each tab sets the screen's soft
 * commands when its action event is processed, and lock tabs also remember themselves in
 * lastDisplayedLock so that a rebuilt screen reopens on the same lock. onMessage dispatches the
 * commands: searching for a new lock, locking and unlocking, fetching configuration, editing
 * settings through choice changes, saving, registering in TES and cancelling. Asynchronous lock
 * callbacks push worker tasks that rebuild the screen through showReloaded. setPersonInfo has to
 * be called before populateScreen, which reads personInfo at once.
 */
package se.jalrizo.mobile.ui.lockadmin;

import org.kalmeo.kuix.widget.Choice;
import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.LockConfiguration;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.LockCommandCallbackWithErrorHandling;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.util.StringUtil;

public class AdminPersonInfoPage extends AbstractBasePage {

	private static final String LABEL_MAX_SESSION_TIME = "Maximal anslutningstid:";
	private static final String LABEL_MIN_WAKE_TIME = "Väntetid innan strömsparläge:";
	private static final String LABEL_LOCK_SOUND = "Ljudsignal:";
	private static final String LABEL_MOUNT_POSITION = "Montering:";
	private static final String LABEL_SERIAL_NUMBER = "Serienr:";

	private static final String ALERT_TRY_AGAIN_AND_PRESS_LOCK_BUTTON = "Försök igen och glöm inte hålla inne knappen på låset.";
	private static final String ALERT_FAILED_FINDING_LOCK = "Misslyckades hitta låset. "+ALERT_TRY_AGAIN_AND_PRESS_LOCK_BUTTON;
	private static final String ALERT_FAILED_GET_LOCK_SETTINGS = "Misslyckades hämta inställningarna. "+ALERT_TRY_AGAIN_AND_PRESS_LOCK_BUTTON;
	private static final String ALERT_FAILED_SAVING_LOCK_SETTINGS = "Misslyckades spara inställningarna. "+ALERT_TRY_AGAIN_AND_PRESS_LOCK_BUTTON;
	private static final String ALERT_GETTING_LOCK_SETTINGS = "Hämtar inställningar...";
	private static final String ALERT_SETTING_LOCK_SETTINGS = "Sparar inställningar...";

	private static final String VALUE_NO_SETTINGS_RECEIVED_YET = "Det finns ännu inga inställningar hämtade från låset.";
	private static final String VALUE_SOUND_OFF = "Av";
	private static final String VALUE_SOUND_ON = "På";
	private static final String VALUE_MOUNT_POSITION_LEFT = "Vänster";
	private static final String VALUE_MOUNT_POSITION_RIGHT = "Höger";

	/**
	 * Commands the radio groups send to onMessage when their selection changes; each one maps to
	 * one configuration setter.
	 */
	private static final String SOUND_SELECTED = "SoundSelected";
	private static final String MOUNT_POSITION_SELECTED = "MountPositionSelected";
	private static final String MAXIMUM_SESSION_TIME_SELECTED = "MaximumSessionTimeSelected";
	private static final String MINIMUM_WAKE_TIME_SELECTED = "MinimumWakeTimeSelected";

	private static final String ALERT_REGISTERING_LOCK_IN_TES = "Registrerar låset i TES...";
	private static final String ALERT_FAILED_REGISTERING_LOCK_IN_TES = "Misslyckades registrera låset i TES.";

	/**
	 * Widget ids are these constants with the lock address appended, so each lock tab gets its own
	 * choices and getChoiceList can find them again on the current screen.
	 */
	private static final String ID_PREFIX = "APIP";
	private static final String ID_MOUNT_POSITION_CHOICE = ID_PREFIX+"1";
	private static final String ID_SOUND_CHOICE = ID_PREFIX+"2";
	private static final String ID_MAX_SESSION_TIME = ID_PREFIX+"3";
	private static final String ID_MIN_WAKE_TIME = ID_PREFIX+"4";
	private static final String ID_TAB_FOLDER = ID_PREFIX+"5";

	private PersonInfo personInfo;
	/**
	 * Compared by reference with the person's locks in populateScreen; it is set when a lock tab
	 * becomes active and after a successful search, so the rebuilt screen opens on that lock.
	 */
	Lock lastDisplayedLock;
	
	public void setPersonInfo(PersonInfo personInfo) {
		this.personInfo = personInfo;
	}

	/**
	 * Builds the whole screen from personInfo and is rerun through showReloaded after every change
	 * that must be shown.
	 */
	protected void populateScreen(Screen screen) {
		
		setTitle(personInfo.getName());
		screen.parseAuthorStyle("layout: borderlayout");
		
		TabFolder tabFolder = new TabFolder();
		tabFolder.setId(ID_TAB_FOLDER);
		screen.add(tabFolder);
		tabFolder.parseAuthorStyle("layout-data: bld(center)");

		TabItem infoTab = createInfoTab();
		tabFolder.addTabItem(infoTab);
		
		// The loop index only feeds the fallback tab label; the lock that is the same instance as
		// lastDisplayedLock has its tab made current.
		if((personInfo.hasLock()) && (personInfo.lockInfo().length > 0 )){
			Lock[] lockInfo = personInfo.lockInfo();
			for (int i=0; i<lockInfo.length; i++) {
				Lock lock = lockInfo[i];
				TabItem lockTab = createLockTab(lock, i);
				tabFolder.addTabItem(lockTab);
				if(lastDisplayedLock == lock){
					tabFolder.setCurrentTabItem(lockTab);
				}
			}
		}
		if (lastDisplayedLock == null) {
			// This will show the info tab initially if there is no lock
			// active, otherwise it will show last active tab
			tabFolder.setCurrentTabItem(infoTab);
		}
		// fresh start of screen, need to redraw tab commands
		getSelectedTabItem().processActionEvent(); // process action for the active tab
	}

	/**
	 * processActionEvent replaces all commands, so switching to this tab clears any lock-specific
	 * commands left by a lock tab.
	 */
	private TabItem createInfoTab() {
		TabItem tabItem = new TabItem() {
			public boolean processActionEvent() {
				removeAllCommands();
				addLeftCommand(TmCmd.SearchForLocks);
				addRightCommand(TmCmd.Back);
				return false;
			}
		};
		
		tabItem.setLabel(Texts.TAB_INFO);
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setUseMarkers(false);
		tabItem.add(scrollPane);

		Widget addressContainer = new Container();
		addressContainer.parseAuthorStyle("layout: inlinelayout(false,left)");
		addressContainer.add(newValueItem(personInfo.address));
		addressContainer.add(newValueItem(personInfo.zipCode+" "+personInfo.city));
		// Every widget for the person's phone numbers is placed under the address lines.
		Widget[] phoneNumberWidgets = UiUtil.getPhoneNumberWidgets(personInfo.phoneNo, true);
		for (int phoneNum = 0; phoneNum < phoneNumberWidgets.length; phoneNum++) {
			addressContainer.add(phoneNumberWidgets[phoneNum]);
		}
		scrollPane.add(addressContainer);

		Widget keyInfoContainer = new Container(true);
		Widget doorCodeWidget = new Widget();
		doorCodeWidget.parseAuthorStyle("gap: 3");		
		doorCodeWidget.add(newUnderlinedLabelItem(Texts.LABEL_DOORCODE));
		doorCodeWidget.add(newValueItem(personInfo.doorCode));
		keyInfoContainer.add(doorCodeWidget);
		Widget keyInfoWidget = new Widget();
		keyInfoWidget.parseAuthorStyle("gap: 3");		
		keyInfoWidget.add(newUnderlinedLabelItem(Texts.LABEL_KEYINFO));
		keyInfoWidget.add(newValueItem(personInfo.keyInfo));
		keyInfoContainer.add(keyInfoWidget);
		keyInfoContainer.add(newUnderlinedLabelItem(Texts.LABEL_ROUTEDESC));
		keyInfoContainer.add(newValueItem(personInfo.routeDescription));
		scrollPane.add(keyInfoContainer);

		return tabItem;
	}

	/**
	 * The anonymous tab returns the lock address as its tag, which getSelectedLock uses to map the
	 * current tab back to a Lock in personInfo.
	 */
	private TabItem createLockTab(final Lock lock, int tabIndex) {
		final String lockAddressThis = lock.tbdn().lockAddress();
		TabItem tabItem = new TabItem() {
			public boolean processActionEvent() {
				updateTabCommands(lock);
				lastDisplayedLock = lock;
				return false;
			}
			public String getTag() {
				return lockAddressThis;
			}
		};
		
		String tabLabel = lock.toString();
		if(tabLabel == null) {
			// Used only when the lock's toString gives null; for the first tab (tabIndex 0) the
			// label is TAB_LOCK followed by a space and 1.
			tabLabel = Texts.TAB_LOCK+' '+(tabIndex+1);
		}
		// Labels are cut to 10 characters to fit the tab bar.
		tabItem.setLabel(StringUtil.limit(tabLabel, 10));
		
		ScrollPane scrollPane = new ScrollPane();
		tabItem.add(scrollPane);
		Widget container = new Container(true);
		scrollPane.add(container);
		
		LockConfiguration lockConfig = lock.lockConfiguration();
		
		// Without a configuration the tab shows only a message, and updateTabCommands then offers
		// GetLockConfig if the lock has a valid tbdn.
		if(lockConfig != null){
			Widget serialNumberWidget = new Widget();
			serialNumberWidget.parseAuthorStyle("gap: 3");
			serialNumberWidget.add(newUnderlinedLabelItem(LABEL_SERIAL_NUMBER));
			serialNumberWidget.add(newValueItem(lockConfig.serialNumber()));
			container.add(serialNumberWidget);

			Choice mountPositionChoice = getMountPositionChoice(lockAddressThis);
			container.add(newUnderlinedLabelItem(LABEL_MOUNT_POSITION));
			container.add(mountPositionChoice);
			setChoiceValue(mountPositionChoice, String.valueOf(lockConfig.isMountedRight() ? VALUE_MOUNT_POSITION_RIGHT : VALUE_MOUNT_POSITION_LEFT));
			// A lock not yet registered in TES has all its choices disabled; otherwise the mount
			// choice takes focus as the first editable control.
			if (!lock.isSavedInTes()) {
				mountPositionChoice.setEnabled(false);
			}
			else {
				mountPositionChoice.requestFocus();
			}

			Choice soundChoice = getSoundChoice(lockAddressThis);
			container.add(newUnderlinedLabelItem(LABEL_LOCK_SOUND));
			container.add(soundChoice);
			setChoiceValue(soundChoice, String.valueOf(lockConfig.isSoundEnabled() ? VALUE_SOUND_ON : VALUE_SOUND_OFF));
			if (!lock.isSavedInTes()) {
				soundChoice.setEnabled(false);
			}
			
			Choice minimumWakeTimeChoice = getMinimumWakeTimeChoice(lockAddressThis);
			container.add(newUnderlinedLabelItem(LABEL_MIN_WAKE_TIME));
			container.add(minimumWakeTimeChoice);
			// Seconds are written as, for example, 30 -> "30s" to match the labels in the choice
			// list; a value outside the list, such as 45, is added as a new "45s" entry by
			// setChoiceValue.
			setChoiceValue(minimumWakeTimeChoice, lockConfig.getMinimumWakeTime()+"s");
			if (!lock.isSavedInTes()) {
				minimumWakeTimeChoice.setEnabled(false);
			}
			
			Choice maximumSessionTimeChoice = getMaximumSessionTimeChoice(lockAddressThis);
			container.add(newUnderlinedLabelItem(LABEL_MAX_SESSION_TIME));
			container.add(maximumSessionTimeChoice);
			setChoiceValue(maximumSessionTimeChoice, lockConfig.getSessionMaxTime()+"s");
			if (!lock.isSavedInTes()) {
				maximumSessionTimeChoice.setEnabled(false);
			}
			
		} else {
			Widget noContentWidget = new Widget();
			noContentWidget.add(newValueItem(VALUE_NO_SETTINGS_RECEIVED_YET));
			container.add(noContentWidget);
		}
		
		return tabItem;
	}

	/**
	 * Left command precedence: registration while the lock is not in TES, then GetLockConfig when
	 * no configuration is loaded yet, otherwise Save/Cancel if there are pending edits. Unlock and
	 * lock are appended on the right only for registered locks, after any commands set by
	 * onConfigChanged.
	 */
	protected void updateTabCommands(Lock lock) {
		removeAllCommands();
		
		LockConfiguration lockConfig = lock.lockConfiguration();
		if(!lock.isSavedInTes()){
			addLeftCommand(TmCmd.RegisterLockInTes);
		}
		else if (lockConfig == null && lock.hasValidTbdn()){
			addLeftCommand(TmCmd.GetLockConfig);
		} else {
			if ((lockConfig != null) && lockConfig.isChanged()) {
				onConfigChanged(lock);
			}
		}

		if(lock.isSavedInTes()){
			addRightCommand(TmCmd.UnlockDoor);
			addRightCommand(TmCmd.LockDoor);
		}
	}
	
	/**
	 * Called after every edit, so a registered lock's commands become SaveSettings and Cancel; an
	 * unregistered or null lock leaves the commands unchanged.
	 */
	protected void onConfigChanged(Lock lock) {
		if((lock != null) && lock.isSavedInTes()){
			removeAllCommands();
			addLeftCommand(TmCmd.SaveSettings);
			addRightCommand(TmCmd.Cancel);
		}
	}
	
	/**
	 * Selects the button whose value equals value; if the group still does not report that value
	 * afterwards, a new button with that text and value is appended, so the lock's real setting is
	 * always listed.
	 */
	private void setChoiceValue(final Choice choice, final String value) {
		choice.getRadioGroup().setValue(value);
		if(!value.equals(choice.getRadioGroup().getValue())){
			RadioButton radioButton = new RadioButton();
			radioButton.add(new Text().setText(value));
			radioButton.setValue(value);
			choice.getRadioGroup().add(radioButton);
		}
	}

	private Choice getMaximumSessionTimeChoice(final String address) {
		// Labels end in "s" and onMessage parses them back to seconds by removing that suffix.
		return getChoiceList(ID_MAX_SESSION_TIME+address, MAXIMUM_SESSION_TIME_SELECTED, new String[]{"60s","180s","300s","600s"});
	}

	private Choice getMinimumWakeTimeChoice(final String address) {
		return getChoiceList(ID_MIN_WAKE_TIME+address, MINIMUM_WAKE_TIME_SELECTED, new String[]{"15s","30s","60s","90s"});
	}

	private Choice getMountPositionChoice(final String address) {
		return getChoiceList(ID_MOUNT_POSITION_CHOICE+address, MOUNT_POSITION_SELECTED, new String[]{VALUE_MOUNT_POSITION_LEFT,VALUE_MOUNT_POSITION_RIGHT});
	}

	private Choice getSoundChoice(final String address) {
		return getChoiceList(ID_SOUND_CHOICE+address, SOUND_SELECTED, new String[]{VALUE_SOUND_ON,VALUE_SOUND_OFF});
	}

	/**
	 * Reuses a choice already on the screen under controlId, keeping its buttons and selection;
	 * otherwise it builds one whose buttons use each entry as both text and value and whose group
	 * sends onChangeCommand on change.
	 */
	private Choice getChoiceList(final String controlId, final String onChangeCommand ,final String[] menuChoices) {
		Choice choice = (Choice) screen.getWidget(controlId);
		if(choice == null){
			choice = new Choice();
			choice.getRadioGroup().setOnChange(onChangeCommand);
			choice.setId(controlId);
			for (int i = 0; i < menuChoices.length; i++) {
				RadioButton radioButton = new RadioButton();
				radioButton.add(new Text().setText(menuChoices[i]));
				radioButton.setValue((menuChoices[i]));
				choice.getRadioGroup().add(radioButton);
			}
		}
		return choice;
	}

	private String getSelectedChoiceValue(Choice choice) {
		return choice.getRadioGroup().getSelectedRadioButton().getValue();
	}

	private TabItem getSelectedTabItem(){
		TabFolder tabFolder = (TabFolder) screen.getWidget(ID_TAB_FOLDER);
		return tabFolder.getCurrentTabItem();
	}

	/**
	 * Resolves the current tab's tag to a lock address and looks it up in personInfo; callers
	 * treat a null result as "no lock selected" and do nothing.
	 */
	private Lock getSelectedLock(){
		TabItem currentTabItem = getSelectedTabItem();
		String lockAddress = currentTabItem.getTag();
		return personInfo.getLockInfoByAddress(lockAddress);
	}
	
	/**
	 * Every handled branch returns false; unhandled commands go to the base page.
	 */
	public boolean onMessage(Object cmd, Object[] args) {
		
		if(TmCmd.SearchForLocks.equals(cmd) 
				|| TmCmd.SearchForLocksShortcut.equals(cmd)){
			EventLog.add("SearchForLocks activated");
			// The alert stays up for the duration of the search, and a failed search replaces it
			// with the failure alert.
			TmAlerts.alert(Texts.ALERT_SEARCHING, 50*1000);
			SttLockSearcher lockSearcher = new SttLockSearcher();
			lockSearcher.searchForNewLockAndGetConfiguration(new LockCommandCallback() {
				public void onSuccess(final Lock lockInfo) {
					// putLockInfo returns the lock kept in personInfo; when that is an existing
					// instance instead of the found one, the new configuration is copied onto it
					// so the tab shows fresh settings.
					lastDisplayedLock = personInfo.putLockInfo(lockInfo);
					if(lastDisplayedLock != lockInfo) {
						lastDisplayedLock.setLockConfiguration(lockInfo.lockConfiguration());
					}
					// The rebuild runs as a worker task instead of directly inside the lock
					// callback.
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							showReloaded();
							return true;
						}
					});
				} 
				public void onFailure(int error) {
					TmAlerts.alert(ALERT_FAILED_FINDING_LOCK, 20*1000);
				}
			});
			return false;
			
		} else if (TmCmd.UnlockDoor.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				TmAlerts.alert(Texts.ALERT_UNLOCKING, 10 * 1000);
				lockInfo.unlock(new LockCommandCallbackWithErrorHandling());
			}
			return false;
		} else if (TmCmd.LockDoor.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				TmAlerts.alert(Texts.ALERT_LOCKING, 10 * 1000);
				lockInfo.lock(new LockCommandCallbackWithErrorHandling());
			}
			return false;
		} else if(TmCmd.GetLockConfig.equals(cmd)) {
			// Final because the callback refers to it; the callback itself ignores theLock and
			// only rebuilds the screen.
			final Lock lockInfo = getSelectedLock();
			if(lockInfo == null) {
				return false;
			}
			TmAlerts.alert(ALERT_GETTING_LOCK_SETTINGS, 20*1000);
			lockInfo.requestConfiguration(new LockCommandCallback() {
				public void onSuccess(Lock theLock) {
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							showReloaded();
							return true;
						}
					});
				}
				public void onFailure(int error) {
					TmAlerts.alert(ALERT_FAILED_GET_LOCK_SETTINGS, 20*1000);
				}
			});
			return false;
			
		} else if (MAXIMUM_SESSION_TIME_SELECTED.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				Choice choice = getMaximumSessionTimeChoice(lockInfo.tbdn().lockAddress());
				// The label is turned into a number, e.g. "180s" -> "180 " -> "180" -> 180, and
				// stored in the lock's configuration before the commands switch to Save/Cancel.
				int sessionTime = Integer.parseInt(getSelectedChoiceValue(choice).replace('s', ' ').trim());
				lockInfo.lockConfiguration().setSessionMaxTime(sessionTime);
				onConfigChanged(lockInfo);
			}
			return false;
			
		} else if (MINIMUM_WAKE_TIME_SELECTED.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				Choice choice = getMinimumWakeTimeChoice(lockInfo.tbdn().lockAddress());
				int minWakeTime = Integer.parseInt(getSelectedChoiceValue(choice).replace('s', ' ').trim());
				lockInfo.lockConfiguration().setMinimumWakeTime(minWakeTime);
				onConfigChanged(lockInfo);
			}
			return false;

		} else if (MOUNT_POSITION_SELECTED.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				Choice choice = getMountPositionChoice(lockInfo.tbdn().lockAddress());
				// Any label other than the right-mount one counts as mounted left.
				boolean mountedRight = getSelectedChoiceValue(choice).equals(VALUE_MOUNT_POSITION_RIGHT);
				lockInfo.lockConfiguration().setMountedRight(mountedRight);
				onConfigChanged(lockInfo);
			}
			return false;

		} else if (SOUND_SELECTED.equals(cmd)) {
			Lock lockInfo = getSelectedLock();
			if(lockInfo != null) {
				Choice choice = getSoundChoice(lockInfo.tbdn().lockAddress());
				// Any label other than the sound-on one turns sound off.
				boolean soundEnabled = getSelectedChoiceValue(choice).equals(VALUE_SOUND_ON);
				lockInfo.lockConfiguration().setSoundEnabled(soundEnabled);
				onConfigChanged(lockInfo);
			}
			return false;

		} else if (TmCmd.SaveSettings.equals(cmd)) {
			// The choice handlers above change the lock's configuration object directly; saving
			// sends that edited configuration to the lock.
			final Lock tesLockInfo = getSelectedLock();
			if (tesLockInfo == null) {
				EventLog.add("Didn't find LockInfo with this address.");
				return false;
			}
			TmAlerts.alert(ALERT_SETTING_LOCK_SETTINGS, 20*1000);
			tesLockInfo.saveConfiguration(new LockCommandCallback() {
				public void onSuccess(Lock theLock) {
					// After the lock accepts the new settings it is marked unregistered, so
					// updateTabCommands offers registration, and RegisterLockInTes is then sent
					// straight away so TES gets the changed lock.
					tesLockInfo.markAsUnsavedInTes();
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							// Update tab commands for the saved lock
							updateTabCommands(tesLockInfo);
							// Register the changed lock in TES again
							onMessage(TmCmd.RegisterLockInTes, new String[0]);
							return true;
						}
					});
				}
				public void onFailure(int error) {
					TmAlerts.alert(ALERT_FAILED_SAVING_LOCK_SETTINGS, 20*1000);
				}
			});

		} else if (TmCmd.RegisterLockInTes.equals(cmd)) {
			final Lock selectedLock = getSelectedLock();
			if (selectedLock == null) {
				EventLog.add("Didn't find LockInfo with this address.");
				return false;
			}
			TmAlerts.alert(ALERT_REGISTERING_LOCK_IN_TES, 20*1000);
			// On success the lock is marked registered before the rebuild, so the reloaded tab
			// enables its choices and shows unlock and lock commands.
			selectedLock.registerLockInTes(personInfo, new LockCommandCallback() {
				public void onSuccess(Lock theLock) {
					selectedLock.markAsSavedInTes();
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							// Refresh screen to show new data
							showReloaded();
							return true;
						}
					});
				}
				public void onFailure(int reason) {
					TmAlerts.alert(ALERT_FAILED_REGISTERING_LOCK_IN_TES, 10*1000);
				}
			});

		} else if (TmCmd.Cancel.equals(cmd)) {
			final Lock tesLockInfo = getSelectedLock();
			if (tesLockInfo == null) {
				EventLog.add("Didn't find LockInfo with this address.");
				return false;
			}
			// Edits are undone in the configuration and the screen is rebuilt at once, which also
			// resets the choices to the stored values.
			tesLockInfo.lockConfiguration().revertChanges();
			showReloaded();
			return false;

		} else {
			return super.onMessage(cmd, args);
		}
		// Reached only by the save and register branches, which do not return inside their own
		// blocks.
		return false;
	}

}
