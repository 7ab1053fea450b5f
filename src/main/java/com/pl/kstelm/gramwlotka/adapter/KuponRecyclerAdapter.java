/*
 * Binds one Cursor row per kupon to a row_kupony view in a RecyclerView. Each bind moves the
 * cursor to the row and shows its logo blob. It then compares the adapter's creationTime with
 * termin_gra_int and termin_gra_do_int to choose a green, yellow or red status, the game-count
 * text and the draw-date text. Row taps and long taps go to the ItemClickListener given to
 * setItemClickListener. Each row's popup menu reports the chosen action, with the row's _id, to
 * the FragmentMenuCallback. Status uses creationTime, not the current time, so rows keep the
 * status they had when the adapter was built.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

public class KuponRecyclerAdapter extends BaseRecyclerAdapter<KuponRecyclerAdapter.KuponViewHolder>
{
    /**
     * The listener every view holder of this instance uses, until it is replaced.
     */
    public ItemClickListener mClickListener;
    public Context context;
    /**
     * The single instant that every row's draw timestamps are compared against.
     */
    public final long creationTime;
    public boolean showWinnings = false;
    /**
     * Keyed by game id; each value is a date string that is passed to CommonUtilities.parseDate
     * and shown in the in-progress draw text.
     */
    public final SparseArray<String> nextDrawDates;
    public final FragmentMenuCallback menuCallback;


    public KuponRecyclerAdapter(Context context, Cursor items, SparseArray<String> nextDrawDates,
                                FragmentMenuCallback menuCb, boolean showWinnings)
    {
        // The cursor goes to the base class, and onBindViewHolder reads it through the inherited
        // cursor field.
        super(items);

        this.context = context;
        this.creationTime = System.currentTimeMillis();
        this.nextDrawDates = nextDrawDates;
        this.menuCallback = menuCb;
        this.showWinnings = showWinnings;
    }


    /**
     * Being an inner class, the holder can call the adapter's getItemClickListener directly.
     */
    class KuponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public RelativeLayout layout;
        public ImageView logoView;
        public ImageView statusView;
        public ImageView winView;
        public TextView drawDateView;
        public TextView gameCountView;
        public TextView profitView;
        public TextView createdView;
        public ImageButton menuButton;


        /**
         * Finds each row view once, and the holder listens for both taps and long taps on the
         * whole row.
         */
        public KuponViewHolder(View v)
        {
            super(v);

            this.layout = v.findViewById(R.id.relativeLayout);
            this.logoView = v.findViewById(R.id.list_image);
            this.statusView = v.findViewById(R.id.kupon_status);
            this.winView = v.findViewById(R.id.kupon_wygrana);
            this.drawDateView = v.findViewById(R.id.losowanie_data);
            this.gameCountView = v.findViewById(R.id.ilosc_gier);
            this.createdView = v.findViewById(R.id.data_utworzenia);
            this.profitView = v.findViewById(R.id.kwota_zysk);
            this.menuButton = v.findViewById(R.id.submenu);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v)
        {
            // The holder reaches the adapter's listener through the getter, so a listener must be
            // set before rows are tapped.
            getItemClickListener().onItemClick(getAdapterPosition(), v);
        }


        @Override
        public boolean onLongClick(View v)
        {
            // The listener's return value tells the framework whether the long tap was consumed.
            return getItemClickListener().onItemLongClick(getAdapterPosition(), v);
        }
    }


    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public KuponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_kupony, parent, false);
        return new KuponViewHolder(v);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final KuponViewHolder holder, int position)
    {
        // Every column read below depends on this move, because the cursor is shared by all binds.
        cursor.moveToPosition(position);

        // Obrazki
        byte[] img_array = cursor.getBlob(cursor.getColumnIndex("logo"));

        // With no blob the image is cleared, so a recycled holder does not keep the previous row's
        // logo.
        if (holder.logoView != null && img_array != null)
            holder.logoView.setImageBitmap(BitmapFactory.decodeByteArray(img_array, 0, img_array.length));
        else if (holder.logoView != null)
            holder.logoView.setImageDrawable(null);

        long rnd_timestamp = cursor.getLong(cursor.getColumnIndex("termin_gra_int"));
        long rnd_end_timestamp = cursor.getLong(cursor.getColumnIndex("termin_gra_do_int"));

        // Indexes 0, 1 and 2 of this array describe the green, yellow and red statuses below.
        String[] statusNames = context.getResources().getStringArray(R.array.status_kuponu);

        String nextDrawDate = null;

        // Example with creationTime 1000: start 2000 gives green; start 500 and end 2000 give
        // yellow; end 800 gives red.
        if (creationTime < rnd_timestamp)
        {
            holder.statusView.setImageResource(R.drawable.status_green);
            holder.statusView.setContentDescription(statusNames[0]);
            holder.gameCountView.setText(context.getString(R.string.msg_games_summary, cursor.getInt(cursor.getColumnIndex("ilosc_gier"))));
        }
        else if (creationTime < rnd_end_timestamp)
        {
            holder.statusView.setImageResource(R.drawable.status_yellow);
            holder.statusView.setContentDescription(statusNames[1]);

            // Only this branch loads the game. nextDrawDate comes from nextDrawDates by game id
            // and is reused for the draw-date text below.
            Gra rnd_gra = GlobalDAO.getGraById(context.getContentResolver(), cursor.getInt(cursor.getColumnIndex("gra_id")));
            // The yellow text's second number counts draws from this next draw date up to
            // termin_gra_do_int, using the Gra's draw days, draw time and versions.
            nextDrawDate = nextDrawDates.get(rnd_gra.id);
            int randomCount = GlobalUtils.countDrawsInRange(CommonUtilities.parseDate(nextDrawDate), rnd_end_timestamp, rnd_gra.drawDays,
                    rnd_gra.drawTime, GlobalDAO.getGraWersje(context.getContentResolver(), Integer.valueOf(rnd_gra.id)));

            holder.gameCountView.setText(context.getString(R.string.msg_games_count, cursor.getInt(cursor.getColumnIndex("ilosc_gier")),
                    randomCount));
        }
        else
        {
            holder.statusView.setImageResource(R.drawable.status_red);
            holder.statusView.setContentDescription(statusNames[2]);
            holder.gameCountView.setText(context.getString(R.string.msg_games_summary, cursor.getInt(cursor.getColumnIndex("ilosc_gier"))));
        }

        // The win badge shows only when suma_kwota is positive.
        double winSum = cursor.getDouble(cursor.getColumnIndex("suma_kwota"));
        holder.winView.setVisibility(winSum > 0 ? View.VISIBLE : View.GONE);

        if (showWinnings)
        {
            // Profit shows once the draw start is before creationTime. For example, suma_kwota 10
            // and kupon_cena 4 show 6 with msg_kwota_zysk; 2 and 4 give -2 with msg_kwota_strata.
            if (creationTime > rnd_timestamp)
            {
                double cena = cursor.getDouble(cursor.getColumnIndex("kupon_cena"));
                double zysk = winSum - cena;
                holder.profitView.setVisibility(View.VISIBLE);

                if (zysk >= 0)
                {
                    holder.profitView.setText(context.getString(R.string.msg_kwota_zysk, CommonVariables.decimalFormat.format(zysk)));
                    holder.profitView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.primary, null));
                }
                else
                {
                    holder.profitView.setText(context.getString(R.string.msg_kwota_strata, CommonVariables.decimalFormat.format(zysk)));
                    holder.profitView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.grid_item_bg_selected, null));
                }
            }
            else
                holder.profitView.setVisibility(View.GONE);
        }

        String rnd_data;
        // This bound is inclusive at the end while the yellow status test is not, so at
        // creationTime equal to termin_gra_do_int the status is red but the in-progress text still
        // shows.
        if (creationTime > rnd_timestamp && creationTime <= rnd_end_timestamp)
        {
            // nextDrawDate is already set only if the yellow branch ran. Otherwise it is looked up
            // by gra_id.
            if (nextDrawDate == null)
                nextDrawDate = nextDrawDates.get(cursor.getInt(cursor.getColumnIndex("gra_id")));

            rnd_data = context.getString(R.string.preview_kupon_randomningprogress, nextDrawDate);
        }
        else
        {
            rnd_data = context.getString(R.string.preview_kupon_date, CommonUtilities.formatTimestamp(cursor.getLong(cursor.getColumnIndex("termin_gra_int"))));
        }

        holder.drawDateView.setText(rnd_data);
        holder.createdView.setText(context.getString(R.string.preview_kupon_created, CommonUtilities.formatTimestamp(cursor.getLong(cursor.getColumnIndex("termin")))));

        // Captured as final for the popup listener; an id of 0 makes every menu action do nothing.
        final long kuponId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Pokaż menu
        holder.menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The popup is anchored to the tapped menu button and built with the adapter's
                // context.
                PopupMenu popup = new PopupMenu(getContextOf(KuponRecyclerAdapter.this), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_kupon, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Read when an action is chosen, not at bind time, so it reflects moves
                        // since the bind and is RecyclerView.NO_POSITION if the row is gone.
                        final int adapterPosition = holder.getAdapterPosition();

                        if (kuponId != 0)
                        {
                            switch (item.getItemId())
                            {
                                case R.id.menu_modyfikuj:
                                {
                                    // Modyfikowanie zakladu
                                    getMenuCallbackOf(KuponRecyclerAdapter.this)
                                            .onModifyChosen(kuponId, adapterPosition);
                                }
                                break;

                                case R.id.menu_szczegoly:
                                {
                                    // Podglad szczegolow
                                    getMenuCallbackOf(KuponRecyclerAdapter.this)
                                            .onDetailsChosen(kuponId, adapterPosition);
                                }
                                break;

                                // Copy passes only the id, with no position.
                                case R.id.menu_skopiuj:
                                {
                                    // Kopiowanie kuponu
                                    getMenuCallbackOf(KuponRecyclerAdapter.this)
                                            .onCopyChosen(kuponId);
                                }
                                break;

                                case R.id.menu_usun_podobne:
                                {
                                    // Usuwanie podobnych kuponow
                                    getMenuCallbackOf(KuponRecyclerAdapter.this).onRemoveSimilarChosen(kuponId);
                                }
                                break;

                                // Remove passes null and -1 in place of the row position.
                                case R.id.menu_usun:
                                {
                                    // Usuwanie zakladu
                                    getMenuCallbackOf(KuponRecyclerAdapter.this)
                                            .onRemoveChosen(kuponId, null, -1);
                                }
                                break;
                            }
                        }

                        // Every menu item counts as handled, including ids not matched above.
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Runs on every bind, with the row's root layout and current position.
        animateItem(holder.layout, position);
    }


    /**
     * Holders read the listener only when tapped, so replacing it here affects existing rows too.
     */
    public void setItemClickListener(ItemClickListener clickListener)
    {
        mClickListener = clickListener;
    }


    public ItemClickListener getItemClickListener()
    {
        return mClickListener;
    }


    /**
     * Static accessors that return the adapter's menuCallback and context, called from the popup's
     * listeners.
     */
    public static FragmentMenuCallback getMenuCallbackOf(KuponRecyclerAdapter adapter)
    {
        return adapter.menuCallback;
    }


    public static Context getContextOf(KuponRecyclerAdapter adapter)
    {
        return adapter.context;
    }


    @Override
    public String getIdColumn()
    {
        // Names the same _id column that onBindViewHolder reads as the kupon id.
        return "_id";
    }

}
