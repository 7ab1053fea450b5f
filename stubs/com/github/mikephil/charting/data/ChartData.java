// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): the x-labels and the series of one chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /**
     * Worked out afresh on each call from every entry of every series, where MPAndroidChart keeps
     * a stored minimum; no entries give 0.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets)
            for (Entry e : set.getYVals())
                min = Math.min(min, e.getVal());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets)
            for (Entry e : set.getYVals())
                max = Math.max(max, e.getVal());
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
