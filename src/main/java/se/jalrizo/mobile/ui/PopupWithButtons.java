package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Widget;

/**
 * Content for a blocking alert that holds a text and buttons (see UiUtil.createButton): the
 * children are stacked vertically at full width. Shown with TmAlerts.alertBlocking; the first
 * button gets focus there, and a pressed button hides the alert.
 */
public class PopupWithButtons extends Widget {

    public PopupWithButtons() {
        super("popupwithbuttons");
        // Set in code, so every instance stacks its children this way, with a gap of 2 between
        // them.
        parseAuthorStyle("layout: inlinelayout(false,fill); gap: 2");
    }
}
