// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): the x-axis labels of a bar/line chart.
package com.github.mikephil.charting.utils;

public class XLabels {
    private boolean centerXLabelText = false;

    /** true: each label is centred on its x position; false: it starts there. */
    public void setCenterXLabelText(boolean center) {
        centerXLabelText = center;
    }

    public boolean isCenterXLabelTextEnabled() {
        return centerXLabelText;
    }
}
