/*
 * Lists service consumers that match a search phrase. The searchable base page calls
 * findMatchingElements to fetch matching PersonInfo records from storage and createListItem to
 * wrap each in a PersonInfoListItem. It hands the chosen row to onSelect, which opens that
 * person's info page.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Vector;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;

import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.ui.SearchableListPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;

public class PersonInfoListPage extends SearchableListPage {
    public static PersonInfoListPage get() {
        return TmMIDlet.get().getPersonInfoListPage();
    }

    protected void populateScreen(Screen screen_) {
        setTitle(Texts.TITLE_SERVICE_CONSUMERS);
        super.populateScreen(screen_);
    }

    protected ListItem createListItem(Object object_) {
        // The cast assumes every element returned by findMatchingElements is a PersonInfo.
        return new PersonInfoListItem((PersonInfo) object_);
    }

    protected Vector findMatchingElements(String phrase_) {
        return TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findMany(phrase_);
    }

    protected void onSelect(ListItem item_) {
        PersonInfoListItem tmListItem = (PersonInfoListItem) item_;
        // With no chosen item, nothing is opened.
        if (tmListItem != null) {
            UiUtil.showPersonInfoPage(tmListItem.getPersonInfo());
        }

    }

}
