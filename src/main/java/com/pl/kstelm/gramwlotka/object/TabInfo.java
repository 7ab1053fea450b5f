/*
 * Pairs a display title with a Class reference, both fixed once constructed.
 */
package com.pl.kstelm.gramwlotka.object;

public class TabInfo {
    public final String title;
    public final Class<?> activityClass;

    public TabInfo(String title, Class<?> activityClass) {
        this.title = title;
        this.activityClass = activityClass;
    }
}
