// Stand-in for the ads conversion-tracking SDK (a standalone jar, not served by any registry): reports nothing
// anywhere, it only logs the conversion it was given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {
    private static final String TAG = "ConversionReporter";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        Log.i(TAG, "Conversion not reported (no tracking in this build): id=" + conversionId + ", label=" + label
                + ", value=" + value + ", repeatable=" + isRepeatable);
    }
}
