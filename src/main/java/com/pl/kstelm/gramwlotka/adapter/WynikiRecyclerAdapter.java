/*
 * Binds rows of draw results, read from a database cursor, into a RecyclerView list, with a popup
 * menu on each row and click forwarding. For each position the cursor is moved to that row. The
 * logo, draw date, comma-separated number columns, bonus digits and main-win flag are then read
 * and turned into number grids whose colours depend on the row's gra_id. The menu actions pass the
 * row's _id to the FragmentWynikMenuCallback, while taps and long taps on the whole row go to the
 * ItemClickListener set through setItemClickListener. The cursor field and animateItem are
 * inherited from BaseRecyclerAdapter.
 */
package com.pl.kstelm.gramwlotka.adapter;

import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Blue;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Red;
import static com.pl.kstelm.gramwlotka.view.NumberBoxCircle.Type.Yellow;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.FragmentWynikMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WynikiRecyclerAdapter
        extends BaseRecyclerAdapter<WynikiRecyclerAdapter.WynikiViewHolder> {
    /**
     * Used both to build the number grid adapters and as the anchor context of each popup menu.
     */
    public Context context;
    /**
     * Receives the menu choices, and is called with a row's _id only when that id is non-zero.
     */
    public FragmentWynikMenuCallback menuCallback;
    /**
     * Read when a click happens, not at bind time, so setting it after rows are bound still takes
     * effect.
     */
    public ItemClickListener itemClickListener;

    public WynikiRecyclerAdapter(@NonNull Context context,
                                 @Nullable Cursor cursor,
                                 FragmentWynikMenuCallback menuCallback) {
        super(cursor);
        this.context = context;
        this.menuCallback = menuCallback;
    }

    @Override
    @NonNull
    public WynikiViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        return new WynikiViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_wyniki, viewGroup, false));
    }

    /**
     * The holders of this instance share whichever listener was set last.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull WynikiViewHolder wynikiHolder, final int position) {
        // With no cursor the holder is left as inflated or as last bound, and no data is written
        // to it.
        if (cursor != null) {
            // Every cursor read below depends on this move; without it the views would show
            // whichever row the cursor was last on.
            cursor.moveToPosition(position);

            final byte[] byteImage = cursor.getBlob(cursor.getColumnIndex("logo"));
            // The bitmap and its description are set only when both the view and the blob exist.
            // Otherwise the image is cleared.
            if (wynikiHolder.listImage != null && byteImage != null) {
                wynikiHolder.listImage
                        .setImageBitmap(BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length));
                wynikiHolder.listImage
                        .setContentDescription(cursor.getString(cursor.getColumnIndex("nazwa")));
            } else if (wynikiHolder.listImage != null) {
                wynikiHolder.listImage.setImageDrawable(null);
            }

            //wynik
            String wynikiString = cursor.getString(cursor.getColumnIndex("wyniki"));
            // A null or empty column becomes a zero-length array, so the loops below add nothing
            // instead of splitting a null.
            String[] wyniki = new String[0];
            if (!TextUtils.isEmpty(wynikiString)) {
                wyniki = wynikiString.split(",");
            }

            String plusWynikiString = cursor.getString(cursor.getColumnIndex("wyniki_plus"));
            String[] plusWyniki = new String[0];
            if (!TextUtils.isEmpty(plusWynikiString)) {
                plusWyniki = plusWynikiString.split(",");
            }
            // Wrapped as a list so the gra_id 3 branch can test membership with contains.
            List<String> wynikiPlus = Arrays.asList(plusWyniki);

            //premia
            String premieString = cursor.getString(cursor.getColumnIndex("wyniki2"));
            String[] premie = new String[0];
            if (!TextUtils.isEmpty(premieString)) {
                premie = premieString.split(",");
            }
            // This list holds the wyniki2 values, and below it is only used for its size.
            List<String> premiePlus = Arrays.asList(premie);

            String plusPremieString = cursor.getString(cursor.getColumnIndex("wyniki2_plus"));
            String[] plusPremie = new String[0];
            if (!TextUtils.isEmpty(plusPremieString)) {
                plusPremie = plusPremieString.split(",");
            }
            List<String> premiePlusList = Arrays.asList(plusPremie);

            //gra id
            int grupa = cursor.getInt(cursor.getColumnIndex("gra_id"));

            wynikiHolder.terminView
                    .setText(CommonUtilities.formatTimestamp(cursor.getLong(cursor.getColumnIndex("termin"))));

            // One list is reused for every grid and cleared before each reuse; toArray copies it,
            // so grids that already have an adapter keep their items.
            ArrayList<NumberBoxItem> numberBoxItems = new ArrayList<>();

            // Decides whether wyniki_plus gets its own grid instead of being merged into the main
            // one.
            boolean showPlus = false;
            // For gra_id 5, 6 and 7 the plus numbers go in red at the front of the main grid; for
            // example, wyniki "1,2" with wyniki_plus "9" gives red 9, yellow 1, yellow 2.
            if (grupa == 5 || grupa == 6 || grupa == 7) {
                for (String wynik : wynikiPlus) {
                    numberBoxItems.add(new NumberBoxItem(wynik, NumberBoxCircle.Type.Red));
                }
            } else if (grupa != 3 && !TextUtils.isEmpty(plusWynikiString)) {
                // For any other gra_id except 3, a non-empty wyniki_plus is shown in a separate
                // blue grid; gra_id 3 never gets one because its plus numbers are marked inside
                // the main grid.
                showPlus = true;
            }

            for (String wynik : wyniki) {
                NumberBoxCircle.Type type = Yellow;
                // For gra_id 3 a main number that also appears in wyniki_plus is drawn blue and
                // the others stay yellow; the match is by exact string, so "7" and "07" differ.
                if (grupa == 3 && wynikiPlus.contains(wynik)) {
                    type = Blue;
                }
                numberBoxItems.add(new NumberBoxItem(wynik, type));
            }
            // The main grid always gets a new adapter, even an empty one, so a recycled holder
            // never keeps the previous row's numbers.
            wynikiHolder.wynikiGrid.setAdapter(new NumberBoxAdapter(context, R.layout.row_number_box_circle_black,
                    numberBoxItems.toArray(new NumberBoxItem[0])));

            if (showPlus) {
                numberBoxItems.clear();
                for (String wynik : wynikiPlus) {
                    numberBoxItems.add(new NumberBoxItem(wynik, Blue));
                }
                wynikiHolder.wynikiPlusGrid.setAdapter(new NumberBoxAdapter(context, R.layout.row_number_box_circle_black,
                        numberBoxItems.toArray(new NumberBoxItem[0])));
                wynikiHolder.wynikiPlusGrid.setVisibility(View.VISIBLE);
            } else {
                // Visibility persists on recycled holders, so each optional grid is hidden
                // explicitly when this row has nothing for it.
                wynikiHolder.wynikiPlusGrid.setVisibility(View.GONE);
            }

            // The bonus grid is shown when either wyniki2 or wyniki2_plus has values; wyniki2_plus
            // entries come first in red, then wyniki2 in blue.
            if (premiePlus.size() > 0 || premiePlusList.size() > 0) {
                numberBoxItems.clear();
                for (String premia : premiePlusList) {
                    numberBoxItems.add(new NumberBoxItem(premia, Red));
                }
                for (String premia : premie) {
                    numberBoxItems.add(new NumberBoxItem(premia, Blue));
                }
                wynikiHolder.premiaGrid.setAdapter(new NumberBoxAdapter(context, R.layout.row_number_box_circle_black,
                        numberBoxItems.toArray(new NumberBoxItem[0])));
                wynikiHolder.premiaGrid.setVisibility(View.VISIBLE);
            } else {
                wynikiHolder.premiaGrid.setVisibility(View.GONE);
            }

            String superSzansa = cursor.getString(cursor.getColumnIndex("super_szansa"));
            // Only values of at least seven characters are shown, and only their first seven
            // characters are used, one per cell; for "12345678" the cells are "1" through "7".
            if (!TextUtils.isEmpty(superSzansa) && superSzansa.length() >= 7) {
                String[] superSzansaNumbers = new String[7];
                int i = 0;
                do {
                    try {
                        superSzansaNumbers[i] = superSzansa.charAt(i) + "";
                    } catch (NumberFormatException e) {
                    }
                } while (++i < 7);
                wynikiHolder.superSzansaGrid
                        .setAdapter(new SuperSzansaBoxAdapter(context, R.layout.row_number_super_szansa, superSzansaNumbers));
                wynikiHolder.superSzansaGrid.setVisibility(View.VISIBLE);
            } else {
                wynikiHolder.superSzansaGrid.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without the
            // main-win mark keep the same layout.
            wynikiHolder.glownaWygranaImage
                    .setVisibility((cursor.getInt(cursor.getColumnIndex("glowna_wygrana")) == 1) ? View.VISIBLE : View.INVISIBLE);

            // Captured on each bind so the listener below acts on this row's id; rebinding a
            // recycled holder replaces the listener and, with it, the captured id.
            final long wynikId = cursor.getLong(cursor.getColumnIndex("_id"));
            wynikiHolder.submenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_wynik, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int itemId = menuItem.getItemId();
                                    // An _id of 0 makes both menu actions do nothing, though the
                                    // menu still opens and the click is consumed.
                                    if (wynikId != 0) {
                                        switch (itemId) {
                                            case R.id.menu_szczegoly:
                                                menuCallback.onWynikDetails(wynikId);
                                                break;
                                            case R.id.menu_sprawdz_szybko:
                                                menuCallback.onWynikSelected(wynikId);
                                                break;
                                        }
                                    }
                                    // Returning true marks every item click as handled, including
                                    // item ids not matched above.
                                    return true;
                                }
                            }
                    );
                    popupMenu.show();
                }
            });

            // Runs on every bind, after all views are filled, with the bound position passed to
            // the base class.
            animateItem(wynikiHolder.relativeLayout, position);
        }
    }

    @Override
    public String getIdColumn() {
        // Tells the base class which cursor column holds the row id.
        return "_id";
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * Static accessors that read the given adapter's fields directly and add no checks.
     */
    public static Context getAdapterContext(WynikiRecyclerAdapter wynikiRecyclerAdapter) {
        return wynikiRecyclerAdapter.context;
    }

    public static FragmentWynikMenuCallback getAdapterMenuCallback(WynikiRecyclerAdapter wynikiRecyclerAdapter) {
        return wynikiRecyclerAdapter.menuCallback;
    }


    /**
     * Caches the row's views once per inflated row. Both plain and long clicks go to the adapter's
     * listener.
     */
    public class WynikiViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public RelativeLayout relativeLayout;
        public ImageView listImage;
        public TextView terminView;
        public NumbersGridView wynikiGrid;
        public NumbersGridView wynikiPlusGrid;
        public NumbersGridView premiaGrid;
        public NumbersGridView superSzansaGrid;
        public ImageView glownaWygranaImage;
        public ImageButton submenuButton;

        public WynikiViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayout);
            listImage = (ImageView) itemView.findViewById(R.id.list_image);
            terminView = (TextView) itemView.findViewById(R.id.wynik_termin);
            wynikiGrid = (NumbersGridView) itemView.findViewById(R.id.wynik_wyniki);
            wynikiPlusGrid = (NumbersGridView) itemView.findViewById(R.id.wynik_wyniki_plus);
            premiaGrid = (NumbersGridView) itemView.findViewById(R.id.wynik_premia);
            superSzansaGrid = (NumbersGridView) itemView.findViewById(R.id.super_szansa);
            glownaWygranaImage = (ImageView) itemView.findViewById(R.id.glowna_wygrana);
            submenuButton = (ImageButton) itemView.findViewById(R.id.submenu);
            // The holder itself handles both click kinds, registered once when the row is created
            // rather than on every bind.
            itemView.setOnClickListener(this); // bind the listener
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the position at click time, which can differ from the bind position if items
            // moved since.
            getItemClickListener().onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            return getItemClickListener().onItemLongClick(getAdapterPosition(), view);
        }
    }
}
