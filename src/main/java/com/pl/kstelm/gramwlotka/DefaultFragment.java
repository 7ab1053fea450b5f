/*
 * Base fragment for screens that show a help menu item and load their content on every start.
 * onAttach casts the hosting activity to OnHeadlineSelectedListener, and the host then supplies
 * the title, page index, page switching and help dialog. Bridge saves and restores the fragment's
 * state across recreation. Subclasses supply loadContent.
 */
package com.pl.kstelm.gramwlotka;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.livefront.bridge.Bridge;
import com.pl.kstelm.gramwlotka.interfaces.FragmentInterface;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public abstract class DefaultFragment extends Fragment implements MenuItem.OnMenuItemClickListener, FragmentInterface {
    public OnHeadlineSelectedListener listener;
    public Dialog dialog = null;

    public boolean isActivityActive() {
        // Returns false once the fragment is detached or its activity is finishing.
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally tied to Activity.onResume of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every resume switches the host to page 0. onAttach sets listener before onResume runs.
        listener.showPageAt(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bridge.restoreInstanceState(this, savedInstanceState);

        // If listener is still null, the activity is cast to ActivityMain as a fallback.
        if (listener == null)
            listener = (ActivityMain) getActivity();
        if (listener != null) {
            listener.setTitle(R.string.title_main);
        }
    }

    /**
     * Called once the fragment is associated with its activity.
     *
     * @param activity
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message that names the host, so a host without the interface fails
            // as soon as it attaches.
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadContent runs on every start, not only the first, so returning to the screen reloads
        // it.
        loadContent();
    }

    public abstract void loadContent();


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The help item (id 11) is added only away from page 0, and findItem prevents a second
        // copy when the menu is rebuilt.
        if (listener.getPageIndex() != 0) {
            if (menu.findItem(11) == null) {
                MenuItem item1 = menu.add(0, 11, 0, R.string.menu_instruction);
                item1.setIcon(android.R.drawable.ic_menu_help);
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item1.setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            if (menu.findItem(11) != null) {
                // Visibility is recomputed each time the menu is prepared, so the item hides once
                // the host is back on page 0.
                menu.findItem(11).setVisible(listener.getPageIndex() != 0);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Clears the previous dialog reference. It stays null unless the host is an ActivityMain
        // on a page other than 0, and true is always returned to mark the click handled.
        dialog = null;
        if ((item.getItemId() == 11)) {
            if ((listener instanceof ActivityMain) && (listener.getPageIndex() != 0))
                dialog = listener.getDialog();
            else
                CommonUtilities.showMessage(getActivity().getApplicationContext(), getActivity().getString(R.string.msg_neitem));
        }
        return true;
    }
}
