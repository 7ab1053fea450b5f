/*
 * Number-statistics menu with a paid-access gate. The layout holds a purchase panel and a content
 * panel, and bindViews makes one visible depending on whether the workflow listener reports a
 * purchase. Views are inflated and bound in onCreateView, the workflow is attached in
 * onActivityCreated, and onStart calls inflateLayout to rebuild the view once paid access exists
 * while the content is still hidden. The content buttons open the numbers, pairs and triples
 * fragments through the workflow. Each opens one only when the activity is active, a workflow
 * exists and a network check passes.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.dialog.AlertConnectionDialog;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

public class FragmentStatystykiLiczb extends DefaultFragment {
    public static final String TAG = "FragmentStatystykiLiczb";
    @Nullable
    public WorkflowProcess workflowProcess = null;
    /**
     * Passed to listener.setTitle in onActivityCreated.
     */
    public int titleResId = 2131755598;
    @Nullable
    public View mView = null;
    @Nullable
    public StatystykiLiczbHolder holder = null;
    @Nullable
    public LayoutInflater mLayoutInflater = null;



    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without attaching (false) because the fragment manager attaches the returned
        // view itself.
        mView = inflater.inflate(
                R.layout.fragment_statystyki_liczb, container, false);
        mLayoutInflater = inflater;
        setHasOptionsMenu(true);
        holder = new StatystykiLiczbHolder();
        bindViews(mView);
        onViewBound(mView);

        return mView;
    }

    @Override
    public void loadContent() {
    }

    /**
     * Empty hook run after each bindViews call, from both onCreateView and inflateLayout.
     */
    public void onViewBound(final View view) {
    }


    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Visibility is not re-applied here. The panel chosen in onCreateView stays until
        // inflateLayout or a later bindViews rebinds.
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
        }
        listener.setTitle(titleResId);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so fields survive, but onCreateView still creates a
        // new holder for the new views.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_statystyki_liczb);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // inflateLayout returns at once unless paid access exists and the content panel is hidden,
        // so calling it on every start is cheap.
        inflateLayout();
        listener.logEvent("select_content", "view", "open", "FRAGMENT_STATYSTYKI_LICZB");
    }

    /**
     * Install layout
     */
    public final void inflateLayout() {

        //check if contains again
        if (holder == null || holder.statsLayout.getVisibility() == View.VISIBLE || !listener.hasPaidAccess()) {
            // Returns when there is no holder, the content is already visible, or paid access is
            // missing.
            return;
        }

        // The children of the root from onCreateView are replaced with a newly inflated copy of
        // the same layout, which is then rebound.
        final ViewGroup subContainer = (ViewGroup) getView();
        // The themed wrapper supplies an inflater when none was kept, and a context for the error
        // message.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) contextThemeWrapper
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (mLayoutInflater != null) {
            final View layout = mLayoutInflater.inflate(
                    R.layout.fragment_statystyki_liczb, subContainer, false);

            // Without a container the new layout is not attached, but it is still stored in mView
            // and bound into the holder.
            if (layout != null && subContainer != null) {
                subContainer.removeAllViews();
                subContainer.addView(layout);
            }
            mView = layout;
            bindViews(mView);
            onViewBound(mView);

        } else {
            // Reached only when no inflater could be obtained.
            CommonUtilities.showMessage(contextThemeWrapper, getString(2131755533));
        }
    }

    /**
     * Bind views
     *
     * @param aView View to binds
     */
    public final void bindViews(View aView) {
        if (aView == null || holder == null) {
            return;
        }

        //pay
        holder.paidScroll = (ScrollView) aView.findViewById(R.id.layout_dostep_platny);
        // Starts the purchase when none is recorded, otherwise rebuilds the layout. The rebuild
        // also depends on listener.hasPaidAccess(), which inflateLayout checks separately.
        holder.buyButton = (Button) aView.findViewById(R.id.kup_dostep);
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workflowProcess != null && workflowProcess.getListener() != null) {
                    if (!workflowProcess.getListener().isPurchased()) {
                        workflowProcess.getListener().purchase();
                    } else {
                        //refresh view
                        inflateLayout();
                    }
                }
            }
        });

        //stats 1
        holder.statsIcon1 = (ImageView) aView.findViewById(R.id.ic_stats_1);
        // autoDismiss(false) means the positive button closes the dialog only through the explicit
        // dismiss below; cancelable(true) lets back or a tap outside close it too.
        holder.statsIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_1);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .positiveText(2131755106)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();

            }
        });

        //stats 2
        holder.statsIcon2 = (ImageView) aView.findViewById(R.id.ic_stats_2);
        // Same dialog pattern as the first icon, showing stats_2.
        holder.statsIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_2);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .autoDismiss(false)
                        .positiveText(2131755106)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();

            }
        });

        //stats 3
        holder.statsIcon3 = (ImageView) aView.findViewById(R.id.ic_stats_3);
        // Same dialog pattern again, showing stats_3.
        holder.statsIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = new ImageView(v.getContext());
                icon.setImageResource(R.drawable.stats_3);

                new MaterialDialog.Builder(v.getContext())
                        .cancelable(true)
                        .autoDismiss(false)
                        .positiveText(2131755106)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .customView(icon, false)
                        .show();
            }
        });

        //content
        holder.statsLayout = (LinearLayout) aView.findViewById(R.id.layout_statystyki);
        //check visibility
        if (workflowProcess != null && workflowProcess.getListener() != null && workflowProcess.getListener().isPurchased()) {
            // The same rule as FragmentStatystyki.updateAccessVisibility, written inline: content
            // is shown only when the workflow listener reports isPurchased(), otherwise the
            // purchase panel is shown.
            holder.paidScroll.setVisibility(View.GONE);
            holder.statsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.statsLayout.setVisibility(View.GONE);
            holder.paidScroll.setVisibility(View.VISIBLE);
        }

        
        //find buttons
        holder.numbersButton = (Button) aView.findViewById(R.id.button_liczby);
        // The && chain short-circuits, so the connection check, which may show an alert dialog,
        // runs only when the activity is active and a workflow exists.
        holder.numbersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityActive() && workflowProcess != null && isConnectionOk()) {
                    //liczby
                    workflowProcess.replaceFragment(getActivity().getSupportFragmentManager(),
                            Fragment.instantiate(getActivity(), FragmentStatystykiLiczby.class.getName(), new Bundle()), true,
                            "FRAGMENT_STATYSTYKI_HOT_MAP");
                }
            }
        });
        // Same guard as the numbers button; opens the pairs fragment under the tag
        // FRAGMENT_STATYSTYKI_PARKI.
        holder.pairsButton = (Button) aView.findViewById(R.id.button_parki);
        holder.pairsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityActive() && workflowProcess != null && isConnectionOk()) {
                    //pary
                    workflowProcess.replaceFragment(getActivity().getSupportFragmentManager(),
                            Fragment.instantiate(getActivity(), FragmentStatystykiParki.class.getName(), new Bundle()), true,
                            "FRAGMENT_STATYSTYKI_PARKI");
                }
            }
        });
        // Same guard again; opens the triples fragment under the tag FRAGMENT_STATYSTYKI_TROJKI.
        holder.triplesButton = (Button) aView.findViewById(R.id.button_trojki);
        holder.triplesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityActive() && workflowProcess != null && isConnectionOk()) {
                    //trojki
                    workflowProcess.replaceFragment(getActivity().getSupportFragmentManager(),
                            Fragment.instantiate(getActivity(), FragmentStatystykiTrojki.class.getName(), new Bundle()), true,
                            "FRAGMENT_STATYSTYKI_TROJKI");
                }
            }
        });
        holder.hotMapButton = (Button) aView.findViewById(R.id.button_hot_map);
    }

    /**
     * View holder
     */
    private static class StatystykiLiczbHolder {
        /**
         * Private to this fragment; every field is reassigned by each bindViews call.
         */
        public ScrollView paidScroll;
        public Button buyButton;
        public ImageView statsIcon1;
        public ImageView statsIcon2;
        public ImageView statsIcon3;

        public LinearLayout statsLayout;

        public Button numbersButton;
        public Button pairsButton;
        public Button triplesButton;
        public Button hotMapButton;
    }

    /**
     * When no network is available, this shows a connection alert and returns false, so the
     * calling button does not open its fragment. Otherwise it returns true with no side effect.
     */
    public final boolean isConnectionOk() {
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            new AlertConnectionDialog().show(getActivity(), 2131755174, 2131755175, true);
            return false;
        }
        return true;
    }
}
