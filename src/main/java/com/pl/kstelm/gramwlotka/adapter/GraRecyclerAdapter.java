/*
 * Binds one row per game from a cursor. The row's id loads the full game and its logo, and the row
 * then shows the logo, name, next draw, jackpot and a popup menu whose actions go to the fragment
 * callback. The next draw is the first draw time for today that is later than the adapter's
 * creation time, or else the first such time for tomorrow. Those times depend on the game's
 * versions, looked up by game id in the shared versionsByGame map. Row clicks and long clicks go
 * through the view holder to the listener set on the adapter.
 */
package com.pl.kstelm.gramwlotka.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.FragmentGraMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class GraRecyclerAdapter extends BaseRecyclerAdapter<GraRecyclerAdapter.GraViewHolder> {

    // Attributes
    public ItemClickListener clickListener;
    public final FragmentGraMenuCallback callback;
    /**
     * The reference moment in milliseconds, fixed in the constructor. Every bind compares draw
     * times against it rather than against the current time.
     */
    public final long createdTime;
    /**
     * Holds the versions for each game id and is passed to GlobalUtils.getDrawTimesForDate.
     * SparseArray.get returns null for a game that has no entry.
     */
    public final SparseArray<LinkedList<GraWersja>> versionsByGame;
    public Context context;

    // Methods
    public GraRecyclerAdapter(Context context, Cursor cursor, FragmentGraMenuCallback callback, SparseArray<LinkedList<GraWersja>> versionsByGame) {
        super(cursor);
        this.context = context;
        this.createdTime = System.currentTimeMillis();
        this.callback = callback;
        this.versionsByGame = versionsByGame;
    }

    @Override
    public String getIdColumn() {
        // The base getItemId reads this column, and onBindViewHolder reads it too to load the
        // game.
        return "_id";
    }

    @NonNull
    @Override
    public GraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_kupon_gra, parent, false);
        return new GraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GraViewHolder holder, int position) {
        // The cursor is not null-checked here. RecyclerView only binds positions below
        // getItemCount, and that count is 0 when the cursor is null.
        cursor.moveToPosition(position);
        byte[] imageData;
        Bitmap bitmap = null;
        // Get gra from cursor
        final GraWithLogo gra = GlobalDAO.getGraWithLogo(context.getContentResolver(), cursor.getInt(cursor.getColumnIndex("_id")));
        // Image
        if (holder.image != null) {
            // Holders are recycled, so each branch must set the image. Without the else branch, a
            // game with no logo would keep the previous row's picture.
            imageData = gra.logo;
            if (imageData != null) {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageDrawable(null);
            }
        }
        // Name
        holder.nameText.setText(gra.name);
        // Choose a draw date
        long time = 0;
        Calendar calendar = Calendar.getInstance();
        // Formats today's date with the shared date format, as getDrawTimesForDate expects it.
        String today = CommonVariables.dateFormat.format(calendar.getTime());
        // ...from drawing for reported date
        Long[] timeList = GlobalUtils.getDrawTimesForDate(today, gra.drawDays, gra.drawTime, versionsByGame.get(gra.id));
        // Takes the first entry, in the order returned, that is later than createdTime. If no
        // entry qualifies, time stays 0 and the next day is tried.
        for (Long aTimeList : timeList) {
            if (aTimeList > createdTime) {
                time = aTimeList;
                break;
            }
        }
        // ...or from drown on next day
        if (time == 0) {
            // Only the next day is tried. If it has no later draw either, time stays 0 and the draw
            // text is cleared.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Clears the time of day on the moved calendar, so only the date of tomorrow is used
            // for the second lookup.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            today = CommonVariables.dateFormat.format(calendar.getTime());
            timeList = GlobalUtils.getDrawTimesForDate(today, gra.drawDays, gra.drawTime, versionsByGame.get(gra.id));
            for (Long aTimeList : timeList) {
                if (aTimeList > createdTime) {
                    time = aTimeList;
                    break;
                }
            }
        }
        // Show draw date for a game
        if (time != 0) {
            // A fresh calendar set to the chosen draw time, which supplies both the weekday and
            // the end of the day count.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dayOfWeek - 1 indexes stringResIds from 0
            // to 6. For example, Friday is 6, which gives index 5.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Calculate the number of days between today and draw date
            Calendar today_c = Calendar.getInstance();
            // Today is truncated to midnight, so the count is by calendar day. A draw today at
            // 22:00 gives 0, and a draw tomorrow at 22:00 gives 1.
            today_c.set(Calendar.HOUR_OF_DAY, 0);
            today_c.set(Calendar.MINUTE, 0);
            today_c.set(Calendar.SECOND, 0);
            today_c.set(Calendar.MILLISECOND, 0);
            int daysBetween = countDaysBetween(today_c, calendar);
            // 0 selects the "today" string and 1 the "tomorrow" string. Any other count uses the
            // general string, which also takes daysBetween as a third format argument.
            if (daysBetween == 0)
                holder.drawText.setText(context.getResources().getString(R.string.kupon_losowanie_dzisiaj, CommonUtilities.formatDate(calendar.getTime()), context.getString(CommonVariables.stringResIds[dayOfWeek - 1])));
            else if (daysBetween == 1)
                holder.drawText.setText(context.getResources().getString(R.string.kupon_losowanie_jutro, CommonUtilities.formatDate(calendar.getTime()), context.getString(CommonVariables.stringResIds[dayOfWeek - 1])));
            else
                holder.drawText.setText(context.getResources().getString(R.string.kupon_losowanie, CommonUtilities.formatDate(calendar.getTime()), context.getString(CommonVariables.stringResIds[dayOfWeek - 1]), daysBetween));
        } else {
            // Cleared explicitly so that a recycled row never shows another game's draw.
            holder.drawText.setText("");
        }
        // Click on a three-dot button (show options menu)
        holder.menuButton.setOnClickListener(view -> {
            // The menu is built anew on each click, so item visibility reflects
            // callback.isMenuVisible() at click time rather than at bind time.
            PopupMenu popupMenu = new PopupMenu(context, view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_gra, popupMenu.getMenu());
            // Show 'Take a photo' item
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_zrob_zdjecie);
            // Each findItem result is null-checked, so a menu resource without one of these items
            // is tolerated.
            if (menuItem != null)
                menuItem.setVisible(callback.isMenuVisible() && gra.ocrEnabled);
            // Show 'How to play' item
            menuItem = popupMenu.getMenu().findItem(R.id.menu_jak_grac);
            if (menuItem != null)
                menuItem.setVisible(!TextUtils.isEmpty(gra.videoId));
            // Show 'Price calculator' item
            menuItem = popupMenu.getMenu().findItem(R.id.menu_cena_kuponu);
            if (menuItem != null)
                menuItem.setVisible(gra.calculator);
            // Handle item click event
            popupMenu.setOnMenuItemClickListener(menuItem1 -> {
                switch (menuItem1.getItemId()) {
                    case R.id.menu_nowy_kupon:
                        // gra is the game loaded in this bind. The button's listener is replaced
                        // on every bind, so a recycled row acts on its current game.
                        callback.selectGra(gra);
                        break;
                    case R.id.menu_zrob_zdjecie:
                        // Passes the holder's adapter position at click time, not the position
                        // captured when the row was bound.
                        callback.onMenuItemSelected(holder.getAdapterPosition());
                        break;
                    case R.id.menu_jak_grac:
                        callback.showMessage(gra.videoId);
                        break;
                    case R.id.menu_cena_kuponu:
                        callback.showGra(gra);
                        break;
                }
                // Returns true for every item, so the click counts as handled even for ids outside
                // the switch.
                return true;
            });
            popupMenu.show();
        });
        // Jackpot - shown only while it is current and positive
        if (gra.jackpotDate != null && gra.jackpotDate.after(new Date()) && gra.jackpotAmount > 0) {
            // Game id 3 uses a separate jackpot string. The amount is formatted with the shared
            // grouping format.
            holder.jackpotText.setText(context.getResources().getString((gra.id == 3) ? R.string.gra_kumulacja_kaskadowa : R.string.gra_kumulacja, CommonVariables.groupingFormat.format(gra.jackpotAmount)));
            holder.jackpotText.setVisibility(View.VISIBLE);
        } else {
            holder.jackpotText.setVisibility(View.GONE);
        }
        // Animate the item after it appears on the screen
        animateItem(holder.layout, position);
    }

    /**
     * Sets the listener of this instance and its holders; the last call wins.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public ItemClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Counts whole days by stepping a copy of startDate forward one day at a time until it is no
     * longer before endDate, then removing the overshoot. For example, Monday 00:00 to Wednesday
     * 20:00 steps to Tuesday, Wednesday and Thursday, which gives 3, minus 1 = 2. Returns 0 when
     * either argument is null or endDate is not after startDate.
     */
    public final int countDaysBetween(Calendar startDate, Calendar endDate) {
        int daysBetween = 0;
        if (startDate != null && endDate != null) {
            // Cloned so that the loop does not move the caller's calendar.
            Calendar currentDate = (Calendar) startDate.clone();
            while (currentDate.before(endDate)) {
                currentDate.add(Calendar.DATE, 1);
                daysBetween++;
            }
            // The loop also counts the partial last day, so subtract it
            if (daysBetween > 0)
                daysBetween--;
        }
        return daysBetween;
    }

    /**
     * Clicks go to the adapter's listener, which must be set before any row is clicked.
     */
    class GraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        // Attributes
        public RelativeLayout layout;
        public ImageView image;
        public TextView nameText, drawText;
        public ImageButton menuButton;
        public TextView jackpotText;

        // Methods
        public GraViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused across binds. onBindViewHolder checks
            // image for null before using it.
            layout = itemView.findViewById(R.id.relativeLayout);
            image = itemView.findViewById(R.id.list_image);
            nameText = itemView.findViewById(R.id.gra_nazwa);
            drawText = itemView.findViewById(R.id.gra_losowanie);
            menuButton = itemView.findViewById(R.id.submenu);
            jackpotText = itemView.findViewById(R.id.gra_kumulacja);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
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
