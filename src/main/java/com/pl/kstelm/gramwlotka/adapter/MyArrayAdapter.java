package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Pozwala obsłuzyc przypadek kiedy adapter jest utworzony z listy nullowalnej
 * @param <T> klasa obiektu zawartego w liscie
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

    @Nullable
    public final List<T> items;

    public MyArrayAdapter(Context context, int resource, @Nullable List<T> items) {
        // A null list is replaced by an empty one for the base adapter. The items field keeps the
        // value as given, which may be null.
        super(context, resource, 0, items != null ? items : Collections.emptyList());
        this.items = items;
    }

}
