package com.pl.kstelm.gramwlotka.dialog;

import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import com.pl.kstelm.gramwlotka.interfaces.DatePickerCallback;

import java.util.Calendar;

/**
 * Date picker that asks the callback for the starting date of an id and hands the chosen date
 * back with the same id. The time of day of the starting calendar is kept.
 */
public class DatePickerDialog {

    public final FragmentActivity activity;
    public final DatePickerCallback callback;

    public DatePickerDialog(FragmentActivity activity, DatePickerCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * @param itemId id passed to getCalendarFor and back to onDateSelected
     * @param title  dialog title; an empty one leaves the default title
     */
    public void show(final long itemId, String title) {
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        final Calendar calendar = callback.getCalendarFor(itemId);

        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(activity,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        callback.onDateSelected(calendar, itemId);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

    /**
     * Picker for a date field: the view id is the id given to the callback.
     */
    public void showPicker(int viewId, String title) {
        show(viewId, title);
    }
}
