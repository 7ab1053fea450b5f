/*
 * Keeps an editable list of Super Szansa codes, one per row, each with a delete button for its
 * row. itemCount mirrors items.size() and is what getItemCount reports, so changes go through
 * addItem, removeItem or setItems, which reset it and send the matching insert, remove or
 * full-refresh notice.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuperSzansaRecyclerAdapter
        extends RecyclerView.Adapter<SuperSzansaRecyclerAdapter.RecyclerViewHolder> {

    public static final String TAG = SuperSzansaRecyclerAdapter.class.getSimpleName();
    /**
     * Must equal items.size(); the RecyclerView sees it as the row count.
     */
    public int itemCount = 0;
    @NonNull
    public ArrayList<String> items = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_super_szansa, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        String code = items.get(position);
        holder.codeView.setText(code);
        // Replaced on each bind and reads the position when clicked, so after earlier deletions it
        // still removes its own code.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    removeItem(holder.getAdapterPosition());
                } catch (Exception e) {
                    CommonUtilities.logException(e, TAG);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        public ImageButton deleteButton;
        public TextView codeView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_item);
            codeView = itemView.findViewById(R.id.super_szansa_kod);
        }
    }

    /**
     * Dodaje nowy kod Super Szansy do listy
     * @param code kod kuponu
     */
    public void addItem(String code) {
        // Duplicates are not rejected here; containsItem lets callers check. With 2 codes the new
        // one lands at index 2.
        items.add(code);
        itemCount = items.size();
        notifyItemInserted(itemCount - 1);
    }

    /**
     * Sprawdza, czy lista już zawiera podany kod
     * @param code kod kuponu
     * @return <code>true</code> - jeśli dany kod znajdywuje się już na liście
     */
    public boolean containsItem(@NonNull String code) {
        return items.contains(code);
    }

    /**
     * Usuwa kod Super Szansy z listy
     * @param position pozycja z listy
     */
    public final void removeItem(int position) {
        // Also absorbs -1, which getAdapterPosition returns for a row no longer in the adapter.
        if (position < 0 || position >= itemCount) {
            // wskazana nieistniejąca pozycja
            return;
        }
        items.remove(position);
        itemCount = items.size();
        notifyItemRemoved(position);
    }

    @NonNull
    public List<String> getItems() {
        // Returns the backing list itself; changes through it leave itemCount and the view
        // unnotified.
        return items;
    }

    public void setItems(String[] items) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow add and remove;
        // null gives an empty list.
        this.items = (items != null) ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<String>();
        itemCount = this.items.size();
        notifyDataSetChanged();
    }

}
