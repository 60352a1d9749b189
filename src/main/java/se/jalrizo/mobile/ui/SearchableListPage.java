/*
 * Builds a page with a search label and text field in a north strip and a scroll pane of matches
 * in the center. Subclasses supply matching, item creation and selection through
 * findMatchingElements, createListItem and onSelect. Each edit of the field sends the Search
 * message to onMessage, which asks for a Vector of matches and rebuilds the list through
 * populatePersonInfoList. The field and the list are found on the screen by id, and each is
 * created on its first lookup, so populateScreen has to place them before the other methods can
 * find them.
 */
package se.jalrizo.mobile.ui;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.FocusableWidget;
import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;

/**
 * A page showing a list of entries.
 * The list can be filtered by typing in a search text field in the upper area
 * of the screen.
 */
public abstract class SearchableListPage extends AbstractBasePage {

	protected void populateScreen(Screen screen) {
		screen.setStyleClass("personinfolist");
		
		Widget rootWidget = new Widget();
		rootWidget.parseAuthorStyle("layout:borderlayout;");
		screen.add(rootWidget);

		// Search field
		Widget sub = new Widget();
		sub.parseAuthorStyle("padding: 2 0 2 0; layout-data:bld(north);layout:borderlayout");
		rootWidget.add(sub);
			Widget textfield;
			Widget label;				
			label = newLabelItem(Texts.LABEL_SEARCH_KEY);
			label.parseAuthorStyle("layout-data:bld(west); margin: 0 2 0 2; align: center");
			sub.add(label);
			// The field is added to the screen here, before populatePersonInfoList below reads its
			// text through the same id lookup.
			textfield = getSearchTextField();
			textfield.parseAuthorStyle("layout-data:bld(center)");
			sub.add(textfield);

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.parseAuthorStyle("layout-data:bld(center)");
		scrollPane.setUseMarkers(false);
		rootWidget.add(scrollPane);
	
		scrollPane.add(getPersonInfoListContainer());
		// With an empty Vector and a field holding no text, the list opens with the
		// enter-search-key prompt.
		populatePersonInfoList(new Vector());
		addRightCommand(TmCmd.Back);
	}

	
	/**
	 * Clears the container and refills it. With no elements it shows one text, chosen by whether a
	 * search key has been typed; otherwise it adds one ListItem per element from createListItem,
	 * in Vector order.
	 */
	protected void populatePersonInfoList(Vector elements) {
		Widget cont = getPersonInfoListContainer();
		cont.removeAll();
		if(elements.size() == 0) {
			TextArea noMatch = new TextArea();
			String key = getSearchTextField().getText();
			if(key == null || key.length() == 0) {
				noMatch.setText(Texts.VALUE_ENTER_SEARCH_KEY);				
			}else {
				noMatch.setText(Texts.VALUE_NO_PERSON_INFO);
			}
			cont.add(noMatch);
		}else {
			int count = 0;
			ListItem li = null;
			Enumeration e = elements.elements();
			while(e.hasMoreElements()) {
				li = createListItem(e.nextElement());
				cont.add(li);
				// Only the first item takes focus. When count reaches 9, after the tenth item is
				// added, a more-entries row is appended and the loop ends, so at most ten items
				// are listed.
				if(count == 0) {
					li.requestFocus();
				}else if(count >= 9){
					// Make sure the widget tree won't grow too big
					EventLog.add("Cut the search list.");
					Container container = new Container(false);
					cont.add(container);
					
					ListItem item = new ListItem();
					TextArea moreHits = new TextArea();
					moreHits.setText(Texts.VALUE_MORE_ENTRIES_FOUND);					
					item.add(moreHits);
					container.add(item);
					break;
				}
				count++;				
			}
		}		
	} 
	

	/**
	 * Create a listitem representing the supplied object. 
	 * @param info the object to represent in order to display it in the list.
	 * @return the listitem
	 */
	protected abstract ListItem createListItem(Object info);
	

	protected abstract void onSelect(ListItem listItem);

	
	/**
	 * Filter the list based on a search string.
	 * @param keyword the string to match
	 * @return matching objects 
	 */
	protected abstract Vector findMatchingElements(String keyword);
	

	private TextField getSearchTextField() {
		TextField textField = (TextField)screen.getWidget("searchfield");
		if(textField == null){
			textField = new TextField();
			textField.setConstraints(0);
			textField.setMaxSize(64);
			textField.setId("searchfield");
			textField.setOnChange(TmCmd.Search);
			textField.setVisible(true);
			textField.setOnFocus("OnSearchTextFieldFocus");
		}
		return textField;
	}
	

	private Widget getPersonInfoListContainer() {
		Widget tc = screen.getWidget("personcontainer");
		if(tc == null){
			tc = new List();
			tc.setId("personcontainer");
		}
		return tc;
	}
	

	/**
	 * Walks the children through their next links and returns the focused one if it is a ListItem.
	 * A focused text or container row, or no focus at all, gives null, and onSelect receives that
	 * null.
	 */
	private ListItem getSelectedListItem() {
		Widget tempWidget;
		tempWidget = getPersonInfoListContainer().getChild();
		while(tempWidget != null) {
			EventLog.add(tempWidget.getTag() + " " + tempWidget.toString());
			if(tempWidget.isFocused()) {
				if(tempWidget instanceof ListItem) {
					return (ListItem)tempWidget;
				}else {
					return null;
				}
			}
			tempWidget = tempWidget.next;
		}
		return null;
	}
	

	public boolean onMessage(Object message, Object[] args) {
		if(TmCmd.Search.equals(message)) {
			TextField textField = getSearchTextField();
			if(textField.isFocused()) {
				String keyword = textField.getText(); 
				Vector result = new Vector();
				if(keyword != null && keyword.length() > 0) {
					// A keyword of only spaces passes the length check and reaches
					// findMatchingElements as an empty string after trim.
					result = findMatchingElements(keyword.trim().toLowerCase());
				}
				populatePersonInfoList(result);
			}else {
				// A Search message while the field lacks focus only moves focus to it and leaves
				// the list unchanged.
				textField.requestFocus();
			}
			return false;
		}else if(TmCmd.SelectPersonInfo.equals(message)) {
			onSelect(getSelectedListItem());
			return false;
		}else if("PersonInfoListItemFocus".equals(message)) {
			addLeftCommand(TmCmd.SelectPersonInfo);
			return false; 
		}else if("OnSearchTextFieldFocus".equals(message)) {
			removeCommand(TmCmd.SelectPersonInfo);
			return false; 
		}else {
			return super.onMessage(message, args);
		}
	}

}
