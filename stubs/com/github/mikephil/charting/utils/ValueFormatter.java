// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): turns a chart value into its label text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
