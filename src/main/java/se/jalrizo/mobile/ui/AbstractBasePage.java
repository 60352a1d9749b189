/*
 * Base class for the app's pages. A Kuix Screen is built on demand when the page is added as a
 * frame, filled by the subclass's populateScreen, and dropped again when the frame is removed. The
 * left and right soft-key menus are managed here: the first command on a menu is shown directly,
 * and further commands collapse into a popup behind a "more" entry. Navigation goes through
 * TmMIDlet's current page, with a one-step back link that the Back message follows. After each
 * show, one static observer is notified.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.Menu;
import org.kalmeo.kuix.widget.MenuItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.frame.Frame;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.util.StringUtil;

public abstract class AbstractBasePage implements Frame {
    /**
     * Shared by every page: a single observer that each setPageObserver call replaces and that
     * onShown notifies.
     */
    private static PageObserver pageObserver;
    /**
     * Null until onAdded builds it and again after onRemoved; the command methods check it and do
     * nothing, or return null or false, while it is null.
     */
    protected Screen screen;

    /**
     * Holds the page this one replaced when it was shown; showPrevious goes back to it and then
     * clears it.
     */
    protected AbstractBasePage previousPage;

    public static void setPageObserver(PageObserver observer) {
        AbstractBasePage.pageObserver = observer;
    }

    /** Sets the title in the top bar */
    public void setTitle(String text) {
        getTitleBar().setTitle(text);
    }

    /** Gets the title bar */
    public TitleBar getTitleBar() {
        // The bar is looked up by id on the screen; if it is not found, a new bar is returned
        // without being attached, and onAdded is the step that puts it in the top bar.
        TitleBar titleBar = (TitleBar)screen.getWidget("tb");
        if (titleBar == null) {
            titleBar = new TitleBar();
            titleBar.setId("tb");
        }
        return titleBar;
    }
    
    public AbstractBasePage getPreviousPage() {
        return previousPage;
    }
    
    protected boolean isSmallDisplay(){
        // Any canvas narrower than 230 counts as small; LoginPage uses this to skip its large
        // heading font.
        return Kuix.getCanvas().getWidth() < 230;
    }
    
    protected void addLabelAndValueItemToWidget(Widget widget, String label, String value) {
        widget.add(newLabelItem(label));
        widget.add(newValueItem(value));
        // The "break" widget ends the row, so the next label and value pair starts on a new line.
        widget.add(new Widget("break"));
    }
    
    protected Text newLabelItem(String label){
        return newLabelItem(label, null);
    }

    protected Text newUnderlinedLabelItem(String label) {
    	return newLabelItem(label, "font-style: underlined");
    }

    protected Text newLabelItem(String label, String style) {
        Text labelItem = new Text();
        labelItem.setText(label);
        // A null or empty style leaves the label with its default styling.
        if (style != null && style.length() > 0){
        	labelItem.parseAuthorStyle(style);
        }
        return labelItem;
    }

    protected TextArea newValueItem(String value){
        return newValueItem(value, null);
    }
    protected TextArea newValueItem(String value, String style){
        // Passes the not-available text as the default; the WithEmptyDefaultValue variants pass an
        // empty string instead.
        return newValueItem(value, style, Texts.VALUE_NOT_AVAILABLE);
    }
    
    protected TextArea newValueItemWithEmptyDefaultValue(String value){
        return newValueItem(value, null, "");
    }
    
    protected TextArea newValueItemWithEmptyDefaultValue(String value, String style){
        return newValueItem(value, style, "");
    }

    protected TextArea newValueItem(String value, String style, String defaultVal){
        return UiUtil.newValueItem(value, style, defaultVal);
    }

    protected MenuItem getMenuItem(String cmd) {
        if (screen == null) {
            return null;
        }

        // An existing item with this id in the bottom bar is reused only if it is a MenuItem;
        // otherwise a new item is built whose action message is the command string itself.
        Widget prevItem = screen.getBottomBar().getWidget(cmd);
        MenuItem item = (prevItem instanceof MenuItem) ? ((MenuItem)prevItem) : null;

        if (item == null) {
            item = new MenuItem();
            item.setId(cmd);
            item.setOnAction(cmd);

            Text itemText = new Text();
            // The label drops everything up to and including the first underscore, is cut before
            // any '(' and has the remaining underscores turned into spaces, e.g.
            // "cmd_Search_tags(3)" becomes "Search tags". With no underscore, indexOf gives -1 and
            // the whole command is kept.
            String strippedCmd = cmd.substring(cmd.indexOf('_')+1);
            int argumentsIndex = strippedCmd.indexOf('(');
            if (argumentsIndex != -1) {
                strippedCmd = strippedCmd.substring(0, argumentsIndex);
            }
            itemText.setText(strippedCmd.replace('_', ' '));
            item.add(itemText);
        }

        return item;
    }
    

    public boolean hasLeftCommand(){
        if (screen == null) {
            return false;
        }
        return screen.getFirstMenu().getChild() != null;
    }

    public void addLeftCommand(String cmd) {
        if (screen == null) {
            return;
        }

        addCommand(screen.getFirstMenu(), cmd);
    }

    public void addRightCommand(String cmd) {
        if (screen == null) {
            return;
        }

        addCommand(screen.getSecondMenu(), cmd);
    }

    public MenuItem addCommand(Menu menu, String cmd) {
        if (screen == null) {
            return null;
        }

        // A command whose id is already on the screen is not added again, and null is returned.
        if (screen.getWidget(cmd) != null) {
            return null;
        }

        // The menu may have been hidden by removeCommand or removeAllCommands, so adding a command
        // shows it again.
        menu.setVisible(true);

        MenuItem newItem = getMenuItem(cmd);

        // These three commands get the red class; clearCachedStyle makes the new class take
        // effect.
        if (TmCmd.RejectAlarm.equals(cmd) || TmCmd.EndVisit.equals(cmd) 
        		|| TmCmd.ShowVisitException.equals(cmd)) {
            newItem.setStyleClass("red");
            newItem.clearCachedStyle(true);
        }

        // Add item as first menu item
        if (menu.getChild() == null) {
            // The menu gets only a Text copy of the label, carrying the command as its id, and the
            // menu itself takes the item's action and style; the MenuItem is returned but not
            // attached.
            Text newText = new Text();
            newText.setText(((Text)newItem.getChild()).getText());
            newText.setId(cmd);
            menu.add(newText);
            menu.setOnAction(newItem.getOnAction());
            menu.setStyleClasses(newItem.getStyleClasses());
            return newItem;
        } else if (cmd.equals(menu.getChild().getId())) {
        	return newItem;
        }
        
        // On the second command, the direct entry is moved into the popup as a MenuItem rebuilt
        // from its id, and the menu shows the "more" text with its own action cleared.
        if (menu.getPopup().getChild() == null) {
            String exCmd = menu.getChild().getId();
            menu.getChild().remove();
            menu.getPopup().add(getMenuItem(exCmd));
            menu.add(new Text().setText(Texts.CMD_MORE));
            menu.setOnAction(null);
        } else {
        	// From the third command on, the popup is scanned by identity so the same item object
        	// is not added twice.
        	Widget popupItem = menu.getPopup().getChild();
            while (popupItem != null) {
            	if (popupItem == newItem) {
            		return newItem;
            	}
            	popupItem = popupItem.next;
            }
        }

        menu.getPopup().add(newItem);

        return newItem;
    }

    public void removeCommand(String cmd) {
        if (screen == null) {
            return;
        }

        // Whatever widget has this id is removed; if its parent is a Menu that is now empty, that
        // menu is hidden.
        Widget item = screen.getWidget(cmd);
        if (item != null) {
            Widget parent = item.parent;
            item.remove();

            if (parent != null) {
                if (parent instanceof Menu) {
                    if (parent.getChild() == null) {
                        parent.setVisible(false);
                    }
                }
            }
        }
    }

    public void removeAllCommands() {
        if (screen == null) {
            return;
        }

        // Both soft-key menus are emptied and hidden.
        screen.getFirstMenu().removeAll();
        screen.getFirstMenu().setVisible(false);

        screen.getSecondMenu().removeAll();
        screen.getSecondMenu().setVisible(false);
    }
    
    protected void removeLeftCommands() {
        if (screen == null) {
            return;
        }

        screen.getFirstMenu().removeAll();
        screen.getFirstMenu().setVisible(false);
    }
    


    // Desktop management

    public void showReloaded() {
    	// Any alert is hidden first so it does not stay over the page being shown.
    	TmAlerts.hideCurrentAlert();
        // previousPage is only replaced when switching from another page, so reloading the current
        // page keeps its back link.
        if (TmMIDlet.get().getCurrentPage() != this) {
            previousPage = TmMIDlet.get().setCurrentPage(this);
        } else {
            TmMIDlet.get().setCurrentPage(this);
        }
    }
    
    public void showLoading() {
    	TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
    	// The redraw is requested before the task is queued, so the loading alert can appear while
    	// the worker builds and shows the page.
    	Kuix.getCanvas().revalidateAsSoonAsPossible();
    	Worker.instance.pushTask(new TmWorkerTask() {

			@Override
			public boolean runProtected() {
				// Rebuilt even when shown already, e.g. the visit page given another person's visit.
				show(true);
				return true;
			}
    	});
    }

    public void show() {
        show(false);
    }

    public void show(boolean showReloaded) {
    	EventLog.add("Showing " + toString());
        // Before Kuix is initialized, nothing is shown and the observer is not told; the log line
        // is still written.
        if (!Kuix.isInitialized()) {
            return;
        }

        // A forced reload, or showing a page that is not current, goes through setCurrentPage;
        // otherwise only the alert is hidden.
        if (showReloaded || TmMIDlet.get().getCurrentPage() != this) {
            showReloaded();
        } else {
            TmAlerts.hideCurrentAlert();
        }
        onShown();
    }

    public void showPrevious() {
        // The back link is used once and then cleared; when there is none, the login page is
        // shown.
        if (previousPage != null) { 
            TmMIDlet.get().setCurrentPage(previousPage);
            previousPage = null;
        }
        else {
            LoginPage.get().show();
        }
    }

    protected abstract void populateScreen(Screen screen);
    protected void disposeScreen() {
        // With the screen dropped, the next onAdded builds it again from populateScreen.
        screen = null;
    }

    public void onAdded() {
        // The screen is built once per add. The title bar goes into the top bar before
        // populateScreen, so setTitle calls inside it find the bar by id.
        if (screen == null) {
            screen = new Screen();
            screen.getTopBar().add(getTitleBar());
            populateScreen(screen);
        }
        screen.setCurrent();
    }

    public void onRemoved() {
        disposeScreen();
        System.gc();
    }

    public boolean onMessage(Object message, final Object[] target) {
        // Back is handled here for every page; any other message goes to the MIDlet's handler, and
        // its result is returned.
        if (TmCmd.Back.equals(message)) {
            showPrevious();
            return false;
        }

        return TmMIDlet.get().onMessage(message, target);
    }
    
    /** Adds lock commands to menu if
     * - Currently logged in with lock
     * - Stored lock exist that user is logged in on
     */
    protected void addLockCommands(PersonInfo personInfo) {
        // personInfo must be non-null here. A live lock session counts only when this person has a
        // lock, while any stored lock entry counts on its own.
        boolean isLoggedOnLock = PhoniroHandler.get().isLoggedIn() && personInfo.hasLock();
        boolean hasStoredLock = personInfo.lockInfo().length > 0;

        if (isLoggedOnLock || hasStoredLock){
            addRightCommand(TmCmd.UnlockDoor);
            addRightCommand(TmCmd.LockDoor);
        }
    }
    
    protected void addBluetoothDeviceCommands(PersonInfo personInfo) {
        if(personInfo == null){
            return;
        }
        addLockCommands(personInfo);
        addBluetoothTagSearchCommand();
    }
    
    protected void addLockSearchCommand() {
        // Lock search is only offered when person info is stored
        if (!TmMIDlet.get().getStorageFacade().getPersonInfoStorage().isEmpty()) {
            StringBuffer shortcut = new StringBuffer();
            // Key 1 is bound, on key press, to the lock search shortcut command alongside the menu
            // entry.
            shortcut.append("1=").append(TmCmd.SearchForLocksShortcut);
            screen.addShortcuts(shortcut.toString(), KuixCanvas.KEY_PRESSED_EVENT);
            addRightCommand(TmCmd.SearchForLocks);
        }
    }

    protected void addBluetoothSearchCommands() {
        addLockSearchCommand();
        addBluetoothTagSearchCommand();
    }

    private void addBluetoothTagSearchCommand()
    {
        StringBuffer shortcut = new StringBuffer();
        // Key 3 likewise triggers tag search; unlike lock search, it is added without checking
        // stored person info.
        shortcut.append("3=").append(TmCmd.SearchForTagsShortcut);
        screen.addShortcuts(shortcut.toString(), KuixCanvas.KEY_PRESSED_EVENT);
        this.addRightCommand(TmCmd.SearchForTags);
    }

    public void onKeyLockShown() {
    }
    
    public void onKeyLockHidden() {
    }

    public boolean isShown() {
        // True only while this page's screen is the desktop's current screen.
        return screen != null && screen == Kuix.getCanvas().getDesktop().getCurrentScreen();
    }
    
    private void onShown() {
        if (pageObserver != null) {
            pageObserver.pageShown(this);
        }
    }

    public String toString() {
        // The short class name is what the "Showing" log line in show prints.
        return StringUtil.getClassName(getClass().getName());
    }

	/**
	 * Callback type for the single static observer, told of each page after it is shown.
	 */
	public static interface PageObserver {
        public void pageShown(AbstractBasePage page);
    }
}
