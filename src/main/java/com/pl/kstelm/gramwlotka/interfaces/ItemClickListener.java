/*
 * Receives taps and long presses on list rows by position; the long-press handler reports a
 * boolean result.
 */
package com.pl.kstelm.gramwlotka.interfaces;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(int position, View v);

    boolean onItemLongClick(int position, View v);

}
