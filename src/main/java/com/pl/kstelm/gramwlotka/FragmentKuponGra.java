/*
 * Shows the list of games in a swipe-refreshable RecyclerView fed by a CursorLoader over the game
 * content URI. It sends a tapped game to the next coupon screen through the activity's
 * WorkflowProcess. When the activity is created, the fragment hands itself to that workflow. A
 * background thread then creates a storage folder and its tessdata subfolder, and keeps the folder
 * path in basePath for the photo flow. The loader query can hide games whose last draw is in the
 * past, and each finished load stops the refresh spinner. The adapter's row callbacks start the
 * photo flow, open a video, start a new coupon or open the calculator.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.adapter.GraRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.FragmentGraMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.io.File;

public class FragmentKuponGra extends DefaultListFragment implements FragmentGraMenuCallback {
    public final static String TAG = "FragmentKuponGra";

    public static final Uri contentUri = MyContentProvider.gameUri;
    /**
     * Columns that onCreateLoader requests for every game row.
     */
    public static final String[] projection = {
            "_id",
            "logo",
            "nazwa",
            "jakie_dni",
            "godzina_losowania",
            "mozna_ocr",
            "video_id",
            "kumulacja_termin",
            "kumulacja_kwota"
    };

    public final int title = 2131755373;

    /**
     * Set by the background thread in onActivityCreated to the storage directory with a trailing
     * separator. It stays null while that thread is running, or when no storage directory is
     * returned. takePhoto shows an error instead of proceeding while it is null.
     */
    public @Nullable
    String basePath = null;
    /**
     * Taken from the listener in onActivityCreated. While it is null, item clicks and takePhoto do
     * nothing.
     */
    @Nullable
    public WorkflowProcess workflow;

    /**
     * Holds the views found in onCreateView. They stay null until the layout has been inflated,
     * which is why onPause and onLoadFinished check swipeRefresh first.
     */
    public final KuponGraHolder views = new KuponGraHolder();

    private static class KuponGraHolder {
        public SwipeRefreshLayout swipeRefresh;
        public RecyclerView recyclerView;
        public TextView emptyView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listener.setTitle(title);

        // The workflow is stored for later navigation and is given this fragment.
        workflow = listener.getWorkflow();
        if (workflow != null) {
            workflow.setFragment(this);
        }

        // creates the result folder and its tessdata subfolder in the background
        final Thread utworzFolderWynikow = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = getActivity().getApplicationContext();
                    File storageDirectory = CommonUtilities.getStorageDir(context, false, true);
                    if (storageDirectory != null) {
                        // The trailing separator lets the subfolder path be built by plain
                        // concatenation. For example, a storage directory /x gives /x/ and then
                        // /x/tessdata/.
                        basePath = storageDirectory.toString() + File.separator;
                        // The parent comes first in the array, so a failure to create it stops the
                        // loop before the subfolder is tried.
                        String[] fileList = {basePath, basePath + "tessdata" + File.separator};
                        for (String filePath : fileList) {
                            File dir = new File(filePath);
                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    Log.v(TAG, "ERROR: Creation of directory " + filePath + " on sdcard failed");
                                    // Returning on the first failure leaves basePath set even
                                    // though the folders may not exist.
                                    return;
                                } else {
                                    Log.v(TAG, "Created directory " + filePath + " on sdcard");
                                }
                            }
                        }
                    }
                } catch (SecurityException se) {
                    // A SecurityException from the storage calls is reported to the user. Any
                    // other exception is only printed.
                    Log.e(TAG, "onActivityCreated: " + se.getLocalizedMessage());
                    CommonUtilities.showMessage(getActivity(), getString(2131755390));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        utworzFolderWynikow.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps basePath, workflow and the adapter when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public int getLoaderId() {
        return 3;
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;

        // With the setting on, the query keeps games that were never drawn (NULL) or whose last
        // draw time is at or after now, compared in milliseconds. For example, with now =
        // 1,000,000, a row holding 999,999 is hidden and a NULL row is kept. With the setting off,
        // all rows are returned.
        boolean hideOldGames = CommonUtilities.isSettingEnabled(getActivity(), "prefs.list.ukryj_stare_gry");
        String selection = hideOldGames ? "ostatnie_losowanie IS NULL OR ostatnie_losowanie >= ?" : null;
        String[] selectionArgs = hideOldGames ? new String[]{Long.toString(System.currentTimeMillis())} : null;
        cursorLoader = new CursorLoader(
                getActivity(),
                contentUri,
                projection,
                selection,
                selectionArgs,
                "_id ASC");

        // Rows are ordered by ascending _id.
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_kupon_gra, container, false);
        if (view != null) {
            views.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            views.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            views.emptyView = (TextView) view.findViewById(android.R.id.empty);
            applyPadding(view);

            views.swipeRefresh.setOnRefreshListener(this);
            views.swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);

            // The adapter is created only once, with no cursor. Because the instance is retained,
            // later calls to onCreateView reuse it.
            if (getAdapter() == null) {
                setAdapter(createAdapter(null));
            }

            views.recyclerView.setAdapter(getAdapter());
            views.recyclerView.setHasFixedSize(true);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            views.recyclerView.setLayoutManager(layoutManager);
            views.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Pull-to-refresh is enabled only while the first item is fully visible, so
                    // pulling down in the middle of the list scrolls it instead. When no item is
                    // fully visible the position is -1, which also disables refresh.
                    views.swipeRefresh.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (views.swipeRefresh != null) {
            // Stops a spinner that would otherwise still be shown when the fragment returns.
            views.swipeRefresh.setRefreshing(false);
            views.swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showPageAt(R.layout.help_kupon_gra);
        Log.i(TAG, "onResume()");

    }

    @Override
    public void onStart() {
        super.onStart();
        listener.addHeadline("select_content", "view", "open", "FRAGMENT_KUPON_GRA");
    }

    @Override
    public void selectGra(Gra gra) {
        if (listener.getWorkflow() != null) {
            Bundle args = new Bundle();
            args.putParcelable("gra", gra);
            args.putString("caller", TAG);
            Fragment fragment = Fragment.instantiate(getActivity(), FragmentKuponNowy.class.getName(), args);
            fragment.setArguments(args);
            listener.getWorkflow().replaceFragment(getActivity().getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPON_NOWY");
        } else {
            CommonUtilities.showMessage(getActivity(), getString(2131755533));
        }
    }

    @RequiresPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    public final void takePhoto(final int adapterPosition) {
        if (workflow != null) {
            long gameId = -1;
            if (getAdapter() != null) {
                gameId = getAdapter().getItemId(adapterPosition);
            }

            boolean isRemote = CommonUtilities.getBooleanSetting(getActivity(), "gwl.ocr.remote", false);
            if (isRemote && !NetworkUtil.isOnline(getActivity().getApplicationContext())) {
                CommonUtilities.showMessage(getActivity(), getString(2131755175));
            } else {
                if (basePath != null && gameId != 0) {
                    workflow.handlePhotoTaken((int) gameId, basePath);
                } else {
                    CommonUtilities.showMessage(getActivity(), getString(2131755389));
                }
            }
        }
    }

    @Override
    public BaseRecyclerAdapter createAdapter(Cursor cursor) {
        GraRecyclerAdapter adapter = new GraRecyclerAdapter(getActivity(), cursor, this, GlobalDAO.getGraWersjeByGame(getActivity().getContentResolver()));
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public boolean onItemLongClick(int position, View view) {
                // A long press opens the row's submenu by clicking its button. It returns true
                // whether or not the row has that button.
                ImageButton submenu = (ImageButton) view.findViewById(R.id.submenu);
                if (submenu != null) {
                    submenu.performClick();
                }

                return true;
            }

            @Override
            public void onItemClick(int adapterPosition, View view) {
                // Clicks are ignored unless the activity is alive and both the adapter and the
                // workflow exist.
                if (isActivityAlive()) {
                    if (getAdapter() != null && workflow != null) {
                        // Reloads the whole game by the row id before passing it on.
                        Gra gra = GlobalDAO.getGraById(getActivity().getContentResolver(), getAdapter().getItemId(adapterPosition));
                        Bundle args = new Bundle();
                        args.putParcelable("gra", gra);
                        args.putString("caller", TAG);
                        // The typed screen is used only when OCR is on for the activity and for
                        // this game. For example, if the activity flag is on but the game's
                        // ocrEnabled is false, FragmentKuponNowy opens instead.
                        if (isOcrEnabled() && gra.ocrEnabled) {
                            workflow.replaceFragment(getActivity().getSupportFragmentManager(),
                                    Fragment.instantiate(getActivity(), FragmentKuponNowyTyp.class.getName(), args),
                                    true,
                                    "FRAGMENT_KUPON_NOWY_TYP");
                        } else {
                            workflow.replaceFragment(getActivity().getSupportFragmentManager(),
                                    Fragment.instantiate(getActivity(), FragmentKuponNowy.class.getName(), args),
                                    true,
                                    "FRAGMENT_KUPON_NOWY");
                        }
                    }
                }
            }
        });

        return adapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        if (views.swipeRefresh != null) {
            // The call is posted to the view's queue, so the spinner is switched off on the UI
            // thread after the load has been handed to the base class.
            views.swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    views.swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    public boolean isOcrEnabled() {
        // Returns false while the fragment is detached. Otherwise the host must be an
        // ActivityMain, or the cast throws.
        return getActivity() != null && ((ActivityMain) getActivity()).ocrEnabled;
    }

    @Override
    public void onMenuItemSelected(int position) {
        try {
            takePhoto(position);
        } catch (SecurityException se) {
            Log.e(TAG, "zrobZdjecie: " + se.getLocalizedMessage());
            CommonUtilities.showMessage(getActivity(), getString(2131755390));
        }
    }

    @Override
    public void showMessage(String youtubeId) {
        CommonUtilities.openYoutubeVideo(getActivity(), youtubeId);
    }

    @Override
    public void showGra(Gra gra) {
        if (listener.getWorkflow() != null) {
            Bundle args = new Bundle();
            args.putParcelable("gra", gra);
            args.putString("caller", TAG);
            Fragment fragment = Fragment.instantiate(getActivity(), FragmentKalkulator.class.getName(), args);
            fragment.setArguments(args);
            listener.getWorkflow().replaceFragment(getActivity().getSupportFragmentManager(), fragment, true, "FRAGMENT_KALKULATOR");
        } else {
            CommonUtilities.showMessage(getActivity(), getString(2131755533));
        }
    }
}
