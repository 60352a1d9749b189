/*
 * A widget with the "container" style class whose constructors add an inline-layout style,
 * vertical or horizontal and left- or right-aligned, optionally followed by extra author style.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Widget;

public class Container extends Widget {

    public Container() {
        setStyleClass("container");
    }

    public Container(String style) {
        this();
        parseAuthorStyle(style);
    }

    public Container(String style, final boolean vertical) {
        // The layout string ends in ';', so the extra style can be appended straight after it.
        this(new StringBuffer().append(getFlowLayout(vertical)).append(style).toString());
    }

    public Container(final boolean vertical) {
        this(getFlowLayout(vertical));
    }

    public Container(final boolean vertical, final boolean alignRight) {
        // Vertical maps to inlinelayout(false, ...) and horizontal to inlinelayout(true, ...),
        // with the alignment as the second argument.
        this((vertical && alignRight) ? "layout: inlinelayout(false,right)" :
             (vertical && !alignRight) ? "layout: inlinelayout(false,left)" :
             (!vertical && alignRight) ? "layout: inlinelayout(true,right)" :
        		 "layout: inlinelayout(true,left)");
    }
    
    private static String getFlowLayout(final boolean vertical) {
    	return vertical? "layout: inlinelayout(false,left);" : "layout: inlinelayout(true,left);";
    }

}
