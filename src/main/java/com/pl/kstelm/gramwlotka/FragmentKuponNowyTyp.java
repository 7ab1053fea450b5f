/*
 * Shows a screen with two buttons that start entry for the game held in mGra, either manually or
 * by scanning. onCreateView reads the game from the "gra" argument and wires the buttons.
 * onActivityCreated sets the title, registers this fragment with the workflow, and on a background
 * thread prepares a storage directory with a "tessdata" subfolder, publishing its path in dataDir.
 * The manual button opens FragmentKuponNowy with the game reloaded from the database. The scan
 * button passes the game id and dataDir to the workflow, so it only proceeds once the thread has
 * set dataDir.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import icepick.State;

import java.io.File;

public class FragmentKuponNowyTyp extends DefaultFragment {

    /**
     * Used both as the log tag and as the "caller" value handed to the next fragment.
     */
    public final static String TAG = FragmentKuponNowyTyp.class.getSimpleName();

    public final int titleResId = R.string.nowy_zaklad;

    @Nullable
    public ZakladNowyTypHolder holder = null;

    @Nullable
    public WorkflowProcess workflowProcess;

    /**
     * Volatile because the background thread in onActivityCreated writes it while scan clicks on
     * the main thread read it; it stays null until that thread reaches a non-null storage
     * directory.
     */
    @Nullable
    public volatile String dataDir = null;

    @Nullable
    @State
    public Gra mGra = null;

    private static class ZakladNowyTypHolder {
        public Button manualButton, scanButton;
    }

    public FragmentKuponNowyTyp() {
        holder = null;
    }

    /**
     * Needs non-null arguments; a missing "gra" key leaves mGra null, and since onCreateView calls
     * this, each new view reloads mGra from the arguments.
     */
    public final void loadGra() {
        Bundle arguments = getArguments();
        mGra = arguments.getParcelable("gra");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A game named "X" gives title "X" with the nowy_zaklad string as subtitle, while a null
        // game or empty name falls back to that string as the title.
        if ((mGra != null) && (!TextUtils.isEmpty(mGra.name))) {
            listener.setTitle(mGra.name);
            listener.setSubtitle(getString(R.string.nowy_zaklad));
            Log.i(TAG, "Gra: " + mGra.name);
        } else {
            listener.setTitle(R.string.nowy_zaklad);
        }
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
        }
        // Directory work runs off the main thread; for a storage directory D it ensures "D/" and
        // then "D/tessdata/", stopping at the first directory it fails to create.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File storageDir = CommonUtilities.getStorageDir(getActivity().getApplicationContext(), false, true);
                    if (storageDir != null) {
                        dataDir = storageDir.toString() + File.separator;
                        final String[] paths = new String[] {dataDir, dataDir + "tessdata" + File.separator};
                        for (final String pth : paths) {
                            File dir = new File(pth);
                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    Log.v(TAG, "ERROR: Creation of directory " + pth + " on sdcard failed");
                                    return;
                                } else {
                                    Log.v(TAG, "Created directory " + pth + " on sdcard");
                                }
                            }
                        }
                    }
                }
                catch (SecurityException e) {
                    // The message is shown from the background thread, with getActivity() as its
                    // context.
                    Log.e(TAG, "onActivityCreated: " + e.getLocalizedMessage());
                    CommonUtilities.showMessage(getActivity(), getString(R.string.msg_blad_dostepu_sdcard));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as dataDir and workflowProcess across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        View view = themedInflater.inflate(R.layout.fragment_kupon_nowy_typ, container, false);
        // holder must be created before bindViews, which returns immediately if holder or the view
        // is null.
        loadGra();
        holder = new ZakladNowyTypHolder();
        bindViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_zaklad_nowy_typ);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so returning to this screen counts again.
        listener.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "view", "open", "FRAGMENT_KUPON_NOWY_TYP");
    }

    public final void bindViews(View v) {
        if ((v == null) || (holder == null)) {
            return;
        }
        holder.manualButton = v.findViewById(R.id.btn_wprowadz_recznie);
        holder.manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityActive() && (workflowProcess != null)) {
                    Bundle bundle = new Bundle();
                    if (mGra != null) {
                        // Odczytaj grę do objecta
                        Gra gra = GlobalDAO.getGraById(getActivity().getContentResolver(), mGra.id);
                        bundle.putParcelable("gra", gra);
                    }
                    bundle.putString("caller", TAG);
                    // The new fragment is tagged "FRAGMENT_KUPON_NOWY" and receives the caller TAG
                    // and, if set, the game.
                    workflowProcess.replaceFragment(getActivity().getSupportFragmentManager(),
                            Fragment.instantiate(getActivity(), FragmentKuponNowy.class.getName(), bundle),
                            true, "FRAGMENT_KUPON_NOWY");
                }
            }
        });
        holder.scanButton = v.findViewById(R.id.btn_skanuj_kupon);
        holder.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityActive() && (workflowProcess != null)) {
                    // When the "gwl.ocr.remote" setting is on, a missing network blocks scanning.
                    // Otherwise scanning needs both dataDir and mGra, and if either is null the
                    // no-game message is shown instead.
                    if (CommonUtilities.getBooleanSetting(getActivity(), "gwl.ocr.remote", false) &&
                            !NetworkUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
                        CommonUtilities.showMessage(getActivity(), getString(R.string.msg_brak_dostepu_do_sieci));
                    } else if ((dataDir != null) && (mGra != null)) {
                        workflowProcess.handlePhotoTaken(mGra.id, dataDir);
                    } else {
                        CommonUtilities.showMessage(getActivity(), getString(R.string.msg_nie_wybrano_gry));
                    }
                }
            }
        });
    }

    /**
     * The screen loads no content here; the buttons hold all its behaviour.
     */
    @Override
    public void loadContent() {
        // EMPTY CONTENT
    }

}
