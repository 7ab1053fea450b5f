// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): the y-axis labels of a bar/line chart.
package com.github.mikephil.charting.utils;

public class YLabels {
    private ValueFormatter formatter;

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** null: the chart's default number format. */
    public ValueFormatter getFormatter() {
        return formatter;
    }
}
