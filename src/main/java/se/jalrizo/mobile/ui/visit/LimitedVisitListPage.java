package se.jalrizo.mobile.ui.visit;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.PersonnelActivity;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.util.CalendarUtil;

/**
 * A list that limits the number of elements visible at the same time.
 */
public abstract class LimitedVisitListPage extends AbstractBasePage {

    protected String selectedId;
    protected int maxItemsPerPage = 6;
    protected List list;

    protected abstract String textWhenListIsEmpty();

    protected abstract Object data(int index_);

    protected abstract int dataSize();

    protected abstract int indexOfData(Object object);

    protected void populateScreen(Screen screen) {
        ScrollPane listScrollPane = new ScrollPane();
        listScrollPane.setUseMarkers(false);
        listScrollPane.setShowScrollBar(false);
        screen.add(listScrollPane);
        screen.getFocusManager().setEdgeFocusListener(new FocusManager.EdgeFocusListener() {
            public void onEdgeFocus(Widget child_) {
                // The first child means the user went past the top edge; any other edge is the
                // bottom.
                if (child_ == list.getChild()) {
                    // Navigating upwards over the top edge of the list.
                    int itemIndex = itemIndex(list.getChild());
                    // On upwards navigation, only replace one item in the list at a time, so simply
                    // remove the last item and add previous ones.
                    int nbrAdded = addPreviousItems(itemIndex - 1, 1);
                    // Drops one bottom item per item prepended so the list keeps the same number
                    // of widgets.
                    for (int i = 0; i < nbrAdded; i ++) {
                        list.getLastChild().remove();
                    }

                    // Focus moves up only when something was added; otherwise focus stays on the
                    // edge item.
                    if (nbrAdded > 0 && child_.previous != null) {
                        child_.previous.requestFocus();
                    }

                } else {
                    // Navigating downwards over the bottom edge of the list.
                    int itemIndex = itemIndex(list.getLastChild());
                    // On downwards navigation, add up to two following items and
                    // remove as many items from the top.
                    int nbrAdded = addNextItems(itemIndex + 1, 2);
                    // Drops one top item per item appended so the visible window slides down.
                    for (int i = 0; i < nbrAdded; i ++) {
                        list.getChild().remove();
                    }

                    if (nbrAdded > 0 && child_.next != null) {
                        child_.next.requestFocus();
                    }
                }
            }
        });
        list = new List();
        // Fills the first page; list must exist before this because addNextItems appends to it.
        addNextItems(0, maxItemsPerPage);
        Widget child = list.getChild();
        // A null first child means no data produced an item, so the empty text is shown instead.
        if (child != null) {
            listScrollPane.add(list);
            child.requestFocus();
        } else {
            listScrollPane.add(new Text().setText(textWhenListIsEmpty()));
        }

    }

    /**
     * Add items before and including index_.
     * @param index_ The index to the data item to start to add (items are added to list by prepending).
     * @param maxNbr_ Max number of items to add. Less number of items than maxNbr_ is returned if they don't exist.
     * @return The number of items added.
     */
    private int addPreviousItems(int index_, int maxNbr_) {
        // With index_ -1 there is nothing before the first item, so maxItems is 0 and nothing is
        // added.
        int maxItems = Math.min(maxNbr_, index_ + 1);
        int counter = 0;
        int nbrAdded = 0;
        // Walks backwards from index_ down to 0, prepending each item before the current first
        // child.
        while (counter < index_ + 1) {
            int itemIndex = index_ - counter;
            if (nbrAdded >= maxItems) break;

            Object itemData = data(itemIndex);
            ListItem newItem = addNewListItem(itemData, this.list.getChild(), false);
            if (newItem != null) nbrAdded ++;
            counter++;
        }

        return nbrAdded;
    }

    /**
     * Add items starting at index_.
     * @param index_ The index to the data item to start to add (items are added to list by appending).
     * @param maxNbr_ Max number of items to add. Less number of items than maxNbr_ is returned if they don't exist.
     * @return The number of items added.
     */
    private int addNextItems(int index_, int maxNbr_) {
        // Caps the count at what remains after index_, e.g. 10 items from index 8 allows at most
        // 2.
        int maxItems = Math.min(maxNbr_, dataSize() - index_);
        int counter = 0;
        int nbrAdded = 0;
        // Skipped activities do not count toward nbrAdded, so the loop can run past maxItems
        // positions until the data runs out.
        while (counter < dataSize()) {
            int itemIndex = index_ + counter;
            if (nbrAdded >= maxItems || itemIndex >= dataSize()) break;

            Object itemData = data(itemIndex);

            ListItem newItem = addNewListItem(itemData, this.list.getLastChild(), true);
            if (newItem != null) nbrAdded ++;
            counter++;
        }

        return nbrAdded;
    }

    /**
     * Get the index to the data behind a list item.
     */
    private int itemIndex(Widget itemWidget) {
        // Any widget that is not a VisitListItem is cast to PersonnelActivityListItem, so only
        // these two kinds may be in the list.
        if (itemWidget instanceof VisitListItem) {
            return indexOfData(((VisitListItem) itemWidget).visit);
        } else {
            return indexOfData(((PersonnelActivityListItem) itemWidget).activity);
        }
    }

    /**
     * Create a new list item of the correct sub type.
     * List items for completed activities are not created.
     * @return A new ListItem or null if no item was added.
     */
    private ListItem addNewListItem(Object data_, Widget before_, boolean isBefore) {
        ListItem newItem = null;
        if (data_ instanceof Visit) {
            Visit visit = ((Visit) data_);
            VisitListItem item = new VisitListItem(visit);
            list.add(item, before_, isBefore);
            newItem = item;
        } else if (data_ instanceof PersonnelActivity) {
            PersonnelActivity activity = (PersonnelActivity) data_;
            // Activities whose expected end time has passed return null and are left out of the
            // list.
            if (activity.getExpectedEndTime() > CalendarUtil.getTime().getTime()) {
                // Only add uncompleted activities
                PersonnelActivityListItem item = new PersonnelActivityListItem(activity);
                list.add(item, before_, isBefore);
                newItem = item;
            }
        }

        return newItem;
    }

    protected void disposeScreen() {
        // Releases the list when the screen is torn down; populateScreen creates a new one.
        list = null;
        super.disposeScreen();
    }

    public boolean onMessage(Object message_, Object[] arguments_) {
        boolean stopPropagation = false;
        if (TmCmd.ShowVisit.equals(message_)) {
            // Load the selected visit fully if needed and show the visit page
            VisitListItem item = (VisitListItem) screen.getWidget(selectedId);
            if (item.visit instanceof Visit) {
                Visit v = item.visit;
                if (!v.isFullyLoaded()) {
                    try {
                        v.loadFully();
                    } catch (FloggyException fe) {
                        // If the full load fails the visit page is not shown, a read error is, and
                        // the message is not stopped.
                        TmAlerts.alert(Texts.ALERT_ERROR_GENERAL_READ_FAILURE);
                        return stopPropagation;
                    }
                }
                VisitPage.get().setVisit(v);
                TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
                Kuix.getCanvas().revalidateAsSoonAsPossible();

                // Showing the page runs on the worker so the loading alert can be painted first.
                Worker.instance.pushTask(new TmWorkerTask() {
                    public boolean runProtected() {
                        VisitPage.get().show();
                        return true;
                    }
                });
            }
        } else if ("VisitListItemFocus".equals(message_)) {
            // The first argument carries the focused item's key, used as its widget id.
            this.selectedId = arguments_[0].toString();
            addLeftCommand(TmCmd.ShowVisit);
        } else if ("PersonnelActivityItemFocus".equals(message_)) {
            // Activity items cannot be opened, so the show command is removed while one has focus.
            removeCommand(TmCmd.ShowVisit);
        } else {
            stopPropagation = super.onMessage(message_, arguments_);
        }
        return stopPropagation;
    }
}
