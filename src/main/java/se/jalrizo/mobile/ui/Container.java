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

    public Container(String style, final boolean reverseFlow) {
        this(new StringBuffer().append(getFlowLayout(reverseFlow)).append(style).toString());
    }

    public Container(final boolean reverseFlow) {
        this(getFlowLayout(reverseFlow));
    }

    public Container(final boolean ltrFlow, final boolean ttbFlow) {
        this((ltrFlow && ttbFlow) ? "layout: inlinelayout(false,right)" :
             (ltrFlow && !ttbFlow) ? "layout: inlinelayout(false,left)" :
             (!ltrFlow && ttbFlow) ? "layout: inlinelayout(true,right)" :
        		 "layout: inlinelayout(true,left)");
    }
    
    private static String getFlowLayout(final boolean reverseFlow) {
    	return reverseFlow? "layout: inlinelayout(false,left);" : "layout: inlinelayout(true,left);";
    }

}
