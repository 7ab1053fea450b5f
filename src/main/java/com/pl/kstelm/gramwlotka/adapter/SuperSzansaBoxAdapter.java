/*
 * Shows an array of strings, one per view, in the given layout's TextView with id number. A holder
 * saved as the view's tag keeps that TextView, so recycled views skip inflation and lookup.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.R;

public class SuperSzansaBoxAdapter extends ArrayAdapter<String> {

    public int layoutResId;
    public String[] values;

    public SuperSzansaBoxAdapter(Context context, int layoutResourceId, String[] items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.values = items;
    }

    private static class NumberBoxHolder
    {
        public TextView textView;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        NumberBoxHolder holder;

        if (view == null)
        {
            // The inflater comes from the parent's context, not the one given to the constructor.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(layoutResId, parent, false);

            holder = new NumberBoxHolder();
            holder.textView = view.findViewById(R.id.number);

            view.setTag(holder);
        }
        else
        {
            holder = (NumberBoxHolder)view.getTag();
        }

        holder.textView.setText(values[position]);

        return view;
    }
}
