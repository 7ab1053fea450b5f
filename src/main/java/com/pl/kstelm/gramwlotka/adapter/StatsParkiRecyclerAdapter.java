/*
 * Lists number pairs with their statistics in a RecyclerView, one row per ParkiItem in array
 * order. Each bind builds a two-circle NumberBoxAdapter for the pair and fills the last-occurrence
 * date and the occurrence count. Row clicks go, with the row's current position, to clickListener.
 * setItems swaps the whole array and redraws every row.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.object.ParkiItem;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

public class StatsParkiRecyclerAdapter extends RecyclerView.Adapter<StatsParkiRecyclerAdapter.StatsParkiHolder> {

    /**
     * Each instance has its own click listener. It must be set
     * before a row is clicked.
     */
    public ItemClickListener clickListener;
    public Context context;
    public ParkiItem[] items;

    public StatsParkiRecyclerAdapter(@NonNull Context context, ParkiItem[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        // Packs the pair into one id; numbers 7 and 23 give 7 * 100 + 23 = 723.
        return items[position].number1 * 100 + items[position].number2;
    }

    @NonNull
    @Override
    public StatsParkiHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself.
        return new StatsParkiHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stats_parki, parent, false));
    }

    @Override
    public void onBindViewHolder(StatsParkiHolder holder, int position) {
        ParkiItem parka = items[position];
        NumberBoxItem[] numbers = {
                new NumberBoxItem("" + parka.number1, NumberBoxCircle.Type.Yellow),
                new NumberBoxItem("" + parka.number2, NumberBoxCircle.Type.Yellow)
        };
        NumberBoxAdapter numberBoxAdapter = new NumberBoxAdapter(
                context,
                R.layout.row_number_box_circle_black,
                numbers
        );
        holder.numbersGrid.setAdapter(numberBoxAdapter);
        // A lastOccurrence above 0 is multiplied by 1000 before formatting; 0 or less shows the
        // unknown-date string.
        holder.dateView.setText(parka.lastOccurrence > 0 ? CommonUtilities.formatTimestamp(parka.lastOccurrence * 1000) : context.getString(R.string.data_nieznana));
        holder.countView.setText(context.getString(R.string.stats_occurence_count, parka.occurrenceCount));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Reads the current array, so after setItems a position refers to the new items.
     */
    public ParkiItem getItem(int position) {
        return items[position];
    }

    class StatsParkiHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public NumbersGridView numbersGrid;
        public TextView dateView;
        public TextView countView;

        public StatsParkiHolder(View itemView) {
            super(itemView);
            // Views are found once per holder and reused on each bind.
            numbersGrid = itemView.findViewById(R.id.parka_view);
            dateView = itemView.findViewById(R.id.stats_data_wystapienia);
            countView = itemView.findViewById(R.id.stats_ilosc_wystapien);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter's field is read at click time, so the listener set last receives the
            // click.
            clickListener.onItemClick(getAdapterPosition(), view);
        }

    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setItems(ParkiItem[] parki) {
        this.items = parki;
        // Rebinds all rows, since the new array may differ in length and order.
        notifyDataSetChanged();
    }

}
