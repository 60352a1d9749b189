package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Gauge;

/** Like Gauge but takes the value in thousandths (0..1000) and scales it to the widget width */
public class ProgressBar extends Gauge {

    public void setValue(double value) {
        // A value of 500 on a 200-pixel gauge gives 100; the result is truncated.
        super.setValue((int)(value * ((double)getWidth()/1000)));
    }
}
