/*
 * Lets a statistics filter read the current StatsFilterParams, ask whether the filter for a
 * request code is checked, and apply or set params.
 */
package com.pl.kstelm.gramwlotka.interfaces;

import com.pl.kstelm.gramwlotka.object.StatsFilterParams;

public interface StatsFilterCallback {
    StatsFilterParams getData();

    boolean isFilterChecked(int requestCode);

    void applyFilter(StatsFilterParams data);

    void setFilter(StatsFilterParams data);
}
