/*
 * Lists stored person info for lock administration as a searchable list. Search text is looked up
 * in person info storage, each match becomes a PersonInfoListItem, and selecting one opens a new
 * AdminPersonInfoPage. A lock search through SttLockSearcher shows the people it finds as buttons
 * in a blocking popup. Each button carries a ShowLockAdminPersonInfo action with the person's key,
 * and onMessage looks that key up in storage to open the same detail page.
 */
package se.jalrizo.mobile.ui.lockadmin;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.SearchableListPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.visit.PersonInfoListItem;
import se.jalrizo.mobile.util.StringUtil;

public class AdminPersonInfoListPage extends SearchableListPage {

	/**
	 * Created on the first call to get and reused afterwards.
	 */
	private static AdminPersonInfoListPage onlyInstance;

	public static AdminPersonInfoListPage get() {
		if (onlyInstance == null) {
			onlyInstance = new AdminPersonInfoListPage();
		}
		return onlyInstance;
	}

	private final static String TITLE_LOCK_ADMIN = "L\u00e5sadministration";

	protected void populateScreen(Screen screen) {
		super.populateScreen(screen);

		setTitle(TITLE_LOCK_ADMIN);

		// The Back command is removed, so this page offers the two commands added below instead.
		removeCommand(TmCmd.Back);

		addRightCommand(TmCmd.SearchForLocks);
		addRightCommand(TmCmd.Logout);
	}

	@Override
	protected ListItem createListItem(Object abstractData) {
		return new PersonInfoListItem((PersonInfo) abstractData);
	}

	@Override
	protected Vector findMatchingElements(String searchText) {
		return TmMIDlet
				.get().getStorageFacade().getPersonInfoStorage()
				.findMany(searchText);
	}

	@Override
	protected void onSelect(ListItem listItem) {
		// The cast holds for items built by createListItem, which always makes PersonInfoListItem.
		PersonInfo person = ((PersonInfoListItem) listItem).getPersonInfo();
		showAdminPersonInfoPage(person);
	}

	private void showAdminPersonInfoPage(PersonInfo person) {
		// Each selection gets a fresh detail page; the person must be set before showLoading is
		// called.
		AdminPersonInfoPage personInfoPage = new AdminPersonInfoPage();
		personInfoPage.setPersonInfo(person);

		personInfoPage.showLoading();
	}

	@Override
	public boolean onMessage(Object messageId, Object[] data) {

		// The menu command and its shortcut start the same search.
		if (TmCmd.SearchForLocks.equals(messageId)
				|| TmCmd.SearchForLocksShortcut.equals(messageId)) {

			EventLog.add("SearchForLocks activated");

			// The searching alert is shown before the search starts; results arrive later through
			// the callback.
			TmAlerts.alert(Texts.ALERT_SEARCHING, 10000);
			SttLockSearcher searcher = new SttLockSearcher();

			SttLockSearcher.LockSearchCallback callback = new SttLockSearcher.LockSearchCallback() {
				// Found people go straight to the popup builder.
				public void onSearchFinished(Vector foundPeople) {
					showPopupWithFoundLocks(foundPeople);
				}

				public void onSearchFailed() {
				}

			};
			searcher.searchForLocksWithPersonInfo(callback);

			return false;
		}

		if (TmCmd.ShowLockAdminPersonInfo.equals(messageId)) {
			// An empty data array is ignored; otherwise data[0] is expected to be the key string
			// set on the popup buttons.
			if (data.length == 0) {
				return false;
			}

			String key = (String) data[0];
			PersonInfo person = TmMIDlet.get().getStorageFacade()
					.getPersonInfoStorage().findPersonInfoByKey(key);
			// A key with no stored match opens nothing.
			if (person != null) {
				showAdminPersonInfoPage(person);
			}

			return false;
		}

		return super.onMessage(messageId, data);

	}

	public void showPopupWithFoundLocks(Vector foundLocks) {
		Widget popup = new PopupWithButtons();

		// An empty result shows an alert and a log entry instead of a popup.
		if (!foundLocks.isEmpty()) {
			for (Enumeration e = foundLocks.elements();
			e.hasMoreElements();) {
				PersonInfo foundPerson = (PersonInfo) e.nextElement();

				// The label is the name passed through StringUtil.limit with 20, and the action
				// pairs ShowLockAdminPersonInfo with the person's key.
				Widget button = UiUtil.createButton(
						StringUtil.limit(foundPerson.getName(), 20),
						TmCmd.getActionString(TmCmd.ShowLockAdminPersonInfo,
								foundPerson.getKey()));

				popup.add(button);
			}

			// A Back button with no action is added after all person buttons.
			popup.add(UiUtil.createButton(Texts.CMD_BACK, null));

			TmAlerts.alertBlocking(popup);

		} else {

			TmAlerts.alert(Texts.ALERT_NO_LOCKS_FOUND, 10000);
			EventLog.add("Didn't find any Locks.");
		}

	}
}
