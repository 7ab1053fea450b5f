/*
 * Supplies a Calendar for a game id and receives the picked date together with its id.
 */
package com.pl.kstelm.gramwlotka.interfaces;

import java.util.Calendar;

public interface DatePickerCallback {

    Calendar getCalendarFor(long nextGameId);

    void onDateSelected(Calendar date, long id);

}
