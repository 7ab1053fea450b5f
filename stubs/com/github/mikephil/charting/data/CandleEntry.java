// Stand-in for the old (1.x) MPAndroidChart API (not served by any registry): one candle (open/close, with its high/low shadow) at an x-index; its plain
// value is the close.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    private final float high;
    private final float low;
    private final float open;
    private final float close;

    public CandleEntry(int xIndex, float high, float low, float open, float close) {
        super(close, xIndex);
        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;
    }

    public float getClose() {
        return close;
    }
}
