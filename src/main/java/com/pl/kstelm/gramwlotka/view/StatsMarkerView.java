/*
 * A chart marker that shows the value of the highlighted entry as formatted text in one TextView.
 */
package com.pl.kstelm.gramwlotka.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MarkerView;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

public class StatsMarkerView extends MarkerView {

    /**
     * Found once in the constructor and reused on every highlight.
     */
    public final TextView contentView;
    public final Context context;

    /**
     * layoutResource must contain a TextView with the id tvContent.
     */
    public StatsMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        this.context = context;
        this.contentView = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, int highlightIndex) {
        // Candle entries are formatted from getClose() and all others from getVal(). Both pass through the
        // shared decimalFormat into the same string resource.
        if (e instanceof CandleEntry) {
            CandleEntry chartEntry = (CandleEntry) e;
            contentView.setText(context.getString(2131755674, CommonVariables.decimalFormat.format(chartEntry.getClose())));
        } else {
            contentView.setText(context.getString(2131755674, CommonVariables.decimalFormat.format(e.getVal())));
        }
    }
}
