/*
 * Shows one row per bet read from a database cursor. Each row has a numbered title, a grid of
 * number circles and the bet amount. On each bind the cursor is moved to the row and a KuponZaklad
 * is built from it; its special values become red circles ahead of its regular values in yellow,
 * and all of them feed a NumberBoxAdapter. A popup menu on each row sends modify, details and
 * remove choices to the FragmentMenuCallback, and plain and long clicks on a row go to the
 * ItemClickListener.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class KuponZakladRecyclerAdapter extends BaseRecyclerAdapter<KuponZakladRecyclerAdapter.KuponZakladViewHolder> {

    public Context context;
    /**
     * The listener of this instance. The last setItemClickListener call replaces it.
     */
    public ItemClickListener itemClickListener;
    /**
     * May be null; each menu action checks it before calling, so with a null callback the menu
     * choices do nothing.
     */
    public final FragmentMenuCallback menuCallback;

    public KuponZakladRecyclerAdapter(Context context, Cursor cursor, FragmentMenuCallback menuCallback) {
        super(cursor);
        this.context = context;
        this.menuCallback = menuCallback;
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    @Override
    public void onBindViewHolder(@NonNull KuponZakladViewHolder holder, int position) {
        // One cursor serves all rows, so it must be positioned before each KuponZaklad is read
        // from it.
        cursor.moveToPosition(position);
        final KuponZaklad zaklad = new KuponZaklad(cursor);
        // Rows are numbered from 1, so the first row gets title argument 1.
        holder.titleView.setText(context.getString(R.string.zaklad_title, holder.getAdapterPosition() + 1));
        ArrayList<NumberBoxItem> listAll = new ArrayList<>();
        // Special values are added first, so special "5" with regular "1","2" shows red 5, yellow
        // 1, yellow 2.
        if (!TextUtils.isEmpty(zaklad.specialValues)) {
            String[] specialValues = zaklad.getSpecialValues();
            if (specialValues != null) {
                for (String value: specialValues) {
                    listAll.add(new NumberBoxItem(value, NumberBoxCircle.Type.Red));
                }
            }
        }
        // A null array from getValues adds nothing, leaving only the special values or an empty
        // grid.
        String[] values = zaklad.getValues();
        if (values != null) {
            for (String value: values) {
                listAll.add(new NumberBoxItem(value, NumberBoxCircle.Type.Yellow));
            }
        }
        NumberBoxAdapter numberBoxAdapter = new NumberBoxAdapter(
                context,
                R.layout.row_number_box_circle_black,
                listAll.toArray(new NumberBoxItem[listAll.size()])
        );
        holder.numbersGrid.setAdapter(numberBoxAdapter);
        BigDecimal sum = zaklad.sumAmount;
        // The amount text is set only when sumAmount is non-null, formatted with the shared
        // decimal format.
        if (sum != null) {
            holder.sumView.setText(context.getString(R.string.kwota, CommonVariables.decimalFormat.format(sum)));
        }
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup and its listener are built anew on each click and use the zaklad
                // captured when this row was bound.
                PopupMenu popupMenu = new PopupMenu(KuponZakladRecyclerAdapter.this.context, v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_zaklad, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Bets with id 0 ignore every menu choice, yet the click is still consumed
                        // by returning true.
                        if (zaklad.id != 0) {
                            switch (id) {
                                case R.id.menu_modyfikuj:
                                    if (menuCallback != null) {
                                        menuCallback.onModifyChosen(zaklad.id, zaklad);
                                    }
                                    break;
                                case R.id.menu_szczegoly:
                                    if (menuCallback != null) {
                                        menuCallback.onDetailsChosen(zaklad.id, zaklad);
                                    }
                                    break;
                                case R.id.menu_usun:
                                    if (menuCallback != null) {
                                        // The position is read at click time, so it follows rows
                                        // that moved after binding.
                                        menuCallback.onRemoveChosen(zaklad.id, zaklad, holder.getAdapterPosition());
                                    }
                                    break;
                            }
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        // Runs the base adapter's animation on the row layout at every bind.
        animateItem(holder.layout, position);
    }

    @NonNull
    @Override
    public KuponZakladViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_zaklad, parent, false);
        return new KuponZakladViewHolder(view);
    }

    /**
     * Finds the row views once per holder and forwards clicks and long clicks, with the row's
     * current adapter position, to the adapter's itemClickListener.
     */
    class KuponZakladViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public RelativeLayout layout;
        public ImageButton menuButton;
        public TextView titleView;
        public NumbersGridView numbersGrid;
        public TextView sumView;

        public KuponZakladViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.relativeLayout);
            menuButton = itemView.findViewById(R.id.submenu);
            titleView = itemView.findViewById(R.id.zaklad_title);
            numbersGrid = itemView.findViewById(R.id.zaklad_wartosc);
            sumView = itemView.findViewById(R.id.zaklad_suma_kwota);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener field is read at click time, so rows bound earlier reach the current
            // listener.
            itemClickListener.onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's return value decides whether the long click is consumed.
            return itemClickListener.onItemLongClick(getAdapterPosition(), v);
        }

    }

    public void setItemClickListener(ItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }
}
