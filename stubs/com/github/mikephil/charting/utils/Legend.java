// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): the legend of a chart; it holds where the chart draws it.
package com.github.mikephil.charting.utils;

public class Legend {
    public enum LegendPosition {
        BELOW_CHART_LEFT, RIGHT_OF_CHART_INSIDE
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }
}
