/*
 * A list row for one person, keyed by the person's key as its widget id, showing the name above
 * the address. On focus it sends a "PersonInfoListItemFocus" action carrying that key.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.ui.Container;

public class PersonInfoListItem extends ListItem {

    private PersonInfo pi;

    public PersonInfoListItem(PersonInfo pi_) {
        super();
        this.setId(pi_.getKey());
        this.pi = pi_;

        Widget c = new Container(true);
        Text t = new Text().setText(pi_.getName());
        c.add(t);

        t = new Text().setText(pi_.address);
        c.add(t);

        add(c);
        setOnFocus(TmCmd.getActionString("PersonInfoListItemFocus", pi_.getKey()));
    }

    /**
     * PersonInfoListPage.onSelect reads this to open the person's info page.
     */
    public PersonInfo getPersonInfo() {
        return pi;
    }

}
