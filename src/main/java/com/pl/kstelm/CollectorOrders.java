/*
 * Supplies a fixed collector ordering: every collector gets NORMAL, whatever it is.
 */
package com.pl.kstelm;

import androidx.annotation.NonNull;

import org.acra.collector.Collector;

public final class CollectorOrders {

    public static @NonNull Collector.Order defaultOrder(Collector collector) {
        return Collector.Order.NORMAL;
    }
}
