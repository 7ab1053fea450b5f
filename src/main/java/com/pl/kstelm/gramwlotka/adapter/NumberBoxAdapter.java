/*
 * Fills a grid with number circles, one per NumberBoxItem, setting each circle's text and colour
 * type from the item at that position. A holder stored as the view's tag keeps the found circle,
 * so a layout is inflated and searched only when no view is passed in for reuse.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;

public class NumberBoxAdapter extends ArrayAdapter<NumberBoxItem> {

    public int layoutResId;
    public NumberBoxItem[] items;
    public Context context;

    public NumberBoxAdapter(Context context, int layoutResourceId, NumberBoxItem[] items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = items;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        NumberBoxHolder holder;

        if (view == null)
        {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);

            holder = new NumberBoxHolder();
            holder.numberView = view.findViewById(R.id.number);

            view.setTag(holder);
        }
        else
        {
            holder = (NumberBoxHolder)view.getTag();
        }

        // items is the array also given to the superclass, so position indexes it directly.
        holder.numberView.setText(items[position].text);
        holder.numberView.setType(items[position].type);

        return view;
    }

    private static class NumberBoxHolder
    {
        public NumberBoxCircle numberView;
    }
}
