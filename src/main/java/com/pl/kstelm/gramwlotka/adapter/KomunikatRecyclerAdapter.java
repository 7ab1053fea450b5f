/*
 * Binds message rows from a cursor. Each row shows date, title and body, marks unread messages
 * through the row's selected state, and shows a link icon when the message's coupon id is
 * non-zero. The three-dot button opens a popup whose menu depends on whether the title starts with
 * one of three jackpot title prefixes. Chosen items go to the fragment callback with the message
 * id. The prefixes are static and rebuilt by every constructor, so the most recently created
 * adapter's context sets them for all instances.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public class KomunikatRecyclerAdapter extends BaseRecyclerAdapter<KomunikatRecyclerAdapter.KomunikatViewHolder> {

    // Attributes
    public ItemClickListener clickListener;
    /**
     * Static, so they are shared by every instance and overwritten each time an adapter is
     * constructed.
     */
    public static String kumulacjaPrefix1 = "", kumulacjaPrefix2 = "", kumulacjaPrefix3 = "";
    public final FragmentMenuCallback callback;
    public Context context;

    // Methods
    public KomunikatRecyclerAdapter(Context context, Cursor cursor, FragmentMenuCallback callback) {
        super(cursor);
        this.context = context;
        this.callback = callback;
        // Each prefix is the title resource formatted with an empty argument. The regex "!$" then
        // removes only a single final '!' and leaves any earlier text unchanged.
        kumulacjaPrefix1 = this.context.getString(R.string.komunikat_kumulacja_tytul1, "").replaceFirst("!$", "");
        kumulacjaPrefix2 = this.context.getString(R.string.komunikat_kumulacja_tytul2, "").replaceFirst("!$", "");
        kumulacjaPrefix3 = this.context.getString(R.string.komunikat_kumulacja_tytul3, "").replaceFirst("!$", "");
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    @NonNull
    @Override
    public KomunikatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_komunikat, parent, false);
        return new KomunikatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KomunikatViewHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, so the cursor is non-null here.
        cursor.moveToPosition(position);
        // Data
        holder.layout.setSelected(cursor.getInt(cursor.getColumnIndex("nieodczytana")) == 1);
        // Read once and kept final, because the menu lambda below tests the title when the button
        // is clicked.
        final String title = cursor.getString(cursor.getColumnIndex("tytul"));
        // The "termin" column is read as a long and passed to CommonUtilities.formatTimestamp.
        holder.dateText.setText(CommonUtilities.formatTimestamp(cursor.getLong(cursor.getColumnIndex("termin"))));
        holder.titleText.setText(title);
        holder.bodyText.setText(cursor.getString(cursor.getColumnIndex("tresc")));
        // Link
        if (cursor.getInt(cursor.getColumnIndex("kupon_id")) != 0)
            holder.linkImage.setVisibility(View.VISIBLE);
        else
            holder.linkImage.setVisibility(View.GONE);
        // Click on a three-dot button (show options menu)
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // id and title are captured at bind time, and the listener is reassigned on every bind, so
        // a recycled holder acts on the message it currently shows.
        holder.menuButton.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(context, view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            // A non-null title starting with any of the three prefixes inflates the jackpot menu.
            // Every other title, including null, inflates the standard menu.
            menuInflater.inflate((title != null && (title.startsWith(kumulacjaPrefix1) || title.startsWith(kumulacjaPrefix2) || title.startsWith(kumulacjaPrefix3))) ? R.menu.menu_komunikat_kumulacja : R.menu.menu_komunikat, popupMenu.getMenu());
            // Handle item click event
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_szczegoly:
                        // Every action is skipped when id is 0, including "remove all", which does
                        // not pass the id to the callback.
                        if (id != 0)
                            callback.onDetailsChosen(id, null);
                        break;
                    case R.id.menu_modyfikuj:
                        if (id != 0)
                            callback.onModifyChosen(id, null);
                        break;
                    case R.id.menu_usun:
                        if (id != 0)
                            callback.onRemoveChosen(id, null, -1);
                        break;
                    case R.id.menu_usun_podobne:
                        if (id != 0)
                            callback.onRemoveSimilarChosen(id);
                        break;
                    case R.id.menu_usun_wszystkie:
                        if (id != 0)
                            callback.onRemoveAllChosen();
                        break;
                }
                // Returns true for every item, marking the click as handled even for ids outside
                // the switch.
                return true;
            });
            popupMenu.show();
        });
        // The shared base animation, with the direction picked from this position compared with
        // the last animated one.
        animateItem(holder.layout, position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public ItemClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Clicks go to the adapter's listener, which must be set before any row is clicked.
     */
    class KomunikatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        // Attributes
        public RelativeLayout layout;
        public TextView dateText, titleText, bodyText;
        public ImageView linkImage;
        public ImageButton menuButton;

        // Methods
        public KomunikatViewHolder(View view) {
            super(view);
            // Views are looked up once per holder and reused each time the holder is bound again.
            layout = view.findViewById(R.id.layout_komunikat);
            dateText = view.findViewById(R.id.komunikat_data);
            titleText = view.findViewById(R.id.komunikat_tytul);
            bodyText = view.findViewById(R.id.komunikat_tresc);
            linkImage = view.findViewById(R.id.link_image);
            menuButton = view.findViewById(R.id.submenu);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener receives getAdapterPosition() as is, which is RecyclerView.NO_POSITION
            // (-1) while the row has no current adapter position.
            getClickListener().onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            return getClickListener().onItemLongClick(getAdapterPosition(), view);
        }

    }

}
