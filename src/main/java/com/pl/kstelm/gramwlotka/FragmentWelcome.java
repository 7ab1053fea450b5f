/*
 * Builds the app's welcome screen, a grid of buttons where each one swaps this fragment for
 * another screen through the WorkflowProcess that the hosting listener supplies in
 * onActivityCreated. Views are inflated in onCreateView, which falls back to a second layout if
 * inflation throws, and inflated again on every configuration change, because the instance is
 * retained. bindViews stores the found views in a WelcomeHolder and attaches the click listeners.
 * A message count read from the settings is shown as a badge on the messages button, and the
 * button's icon switches between two shared drawables. The holder must exist before bindViews
 * runs, and clicks do nothing until the process is set.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

public class FragmentWelcome extends DefaultFragment {

    public final static String TAG = "FragmentWelcome";

    /**
     * Set from listener.getWorkflow() in onActivityCreated. It stays null before that, or if the
     * listener returns null. Each button click checks it at click time, so a process that arrives
     * after binding still works.
     */
    public @Nullable WorkflowProcess workflowProcess;
    /**
     * Handed unchanged to listener.setTitle on every onActivityCreated.
     */
    public int titleRes = 2131755056;
    /**
     * Starts false and is set true only by the InflateException branch of onCreateView.
     */
    public boolean usingFallbackLayout = false;
    /**
     * Most recently inflated root, replaced by onCreateView and by onConfigurationChanged.
     */
    public @Nullable View mView = null;
    /**
     * Created in onCreateView. bindViews does nothing while it is null, and updateMsgCounter skips
     * all view updates.
     */
    public @Nullable WelcomeHolder holder = null;

    /**
     * Static, so every instance shares them. Both are reloaded on each onCreateView, and
     * updateMsgCounter picks one of them as the messages button icon.
     */
    public static Drawable komunikatyIcon, komunikatyNewIcon;

    /**
     * Caches the views found by bindViews. Because the fragment is retained, the same holder's
     * fields are overwritten whenever a new layout is bound.
     */
    private static class WelcomeHolder {
        public Button btnKomunikaty;
        public TextView komunikatyCounter;
        public Button btnNowyKupon;
        public Button btnKupony;
        public Button btnWyniki;
        public Button btnKalkulator;
        public Button btnStatystyki;
        public Button btnStatLiczby;
        public Button btnZglosSugestie;
    }

    /**
     * Returns null before onActivityCreated, or when the listener has no process.
     */
    public static WorkflowProcess getWorkflowProcess(FragmentWelcome welcome) {
        return welcome.workflowProcess;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hands this fragment to the process so later replaceFragment calls from the buttons act
        // on the current instance.
        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            workflowProcess.setFragment(this);
        }

        listener.setTitle(titleRes);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The fragment's current root serves as the container. Its children are removed and the
        // freshly inflated layout is added inside it, so resources for the new configuration apply
        // without recreating the fragment.
        ViewGroup mContainer = (ViewGroup)getView();
        Activity mActivity = getActivity();
        // The inflater comes from a ContextThemeWrapper with AppTheme so the new views get that
        // theme. onCreateView uses the framework's inflater instead.
        LayoutInflater inflater=(LayoutInflater) new ContextThemeWrapper(
                mActivity, R.style.AppTheme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.fragment_welcome, mContainer, false);
        if (mView!=null && mContainer !=null) {
            mContainer.removeAllViews();
            mContainer.addView(mView);    //Add the view again
        }
        // The field is updated even when the container was null, in which case it holds a view
        // that was never attached.
        this.mView = mView;

        // The new buttons have no listeners and the new counter shows its layout defaults, so
        // binding and the counter refresh must both run again.
        bindViews(mView);
        onLayoutReady(mView);
        updateMsgCounter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object and its fields (holder, workflowProcess) across activity recreation;
        // the view hierarchy itself is still rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the main layout throws InflateException, the fallback layout is used and the flag is
        // recorded.
        try {
            mView = inflater.inflate(R.layout.fragment_welcome, container, false);
        } catch (InflateException e) {
            mView = inflater.inflate(R.layout.fragment_welcome_fallback, container, false);
            usingFallbackLayout = true;
        }

        Activity mActivity = getActivity();
        komunikatyIcon = CommonUtilities.loadDrawable(mActivity, R.drawable.btn_komunikaty);
        komunikatyNewIcon = CommonUtilities.loadDrawable(mActivity, R.drawable.btn_komunikaty_new);

        setHasOptionsMenu(true);

        // Must be created before bindViews, which returns early while the holder is null.
        holder = new WelcomeHolder();

        bindViews(mView);
        // Empty in this class. It runs right after binding here and in onConfigurationChanged.
        onLayoutReady(mView);

        return (mView);
    }

    @Override
    public void loadContent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_welcome);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a count changed while the screen was stopped shows when the user
        // returns.
        updateMsgCounter();

        listener.logEvent("select_content", "view", "open", "FRAGMENT_WELCOME");
    }

    /**
     * Parses the stored string as an int and keeps 0 when parsing fails. For example, "3" shows
     * the badge with the formatted count and the new-message icon, while "0", "-2" or "abc" hide
     * the badge and restore the normal icon.
     */
    private void updateMsgCounter() {
        int cntMsg = 0;
        try {
            cntMsg = Integer.parseInt(listener.getSettings().getString("internal.settings.numberMsg", "0"));
        } catch (NumberFormatException nfe) {

        }
        if (holder != null) {
            if (cntMsg > 0) {
                holder.komunikatyCounter.setText(getString(2131755405, cntMsg));
                holder.komunikatyCounter.setVisibility(View.VISIBLE);
                holder.btnKomunikaty.setCompoundDrawablesWithIntrinsicBounds(null,komunikatyNewIcon,null,null);
            } else {
                holder.komunikatyCounter.setVisibility(View.GONE);
                holder.btnKomunikaty.setCompoundDrawablesWithIntrinsicBounds(null, komunikatyIcon,null,null);
            }
        }
    }

    /**
     * Looks up each button and attaches a listener that replaces this fragment with a fresh
     * instance of the target screen. Each listener passes true and that screen's tag to the
     * process. The counter lookup comes after the layout listener is registered, which is fine
     * because that listener only reads the counter once layout happens.
     */
    public final void bindViews(@Nullable View mView) {
        if (mView != null && holder != null) {
            holder.btnKomunikaty = (Button)mView.findViewById(R.id.btn_komunikaty);
            holder.btnKomunikaty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentHome.class.getName(),
                                        new Bundle()),
                                true, "FRAGMENT_HOME");
                    }
                }
            });
            // One-shot listener: it removes itself first, so it positions the badge once per bind.
            // The removal method is chosen by API level because removeOnGlobalLayoutListener
            // exists only from Jelly Bean, and older versions have only the deprecated name.
            holder.btnKomunikaty.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.btnKomunikaty.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        holder.btnKomunikaty.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Positioning needs the badge visible, both widths measured as positive, and
                    // RelativeLayout params; otherwise the layout is left as inflated.
                    if (holder.komunikatyCounter.getVisibility() == View.VISIBLE) {
                        int btnKomunikatyWidth = holder.btnKomunikaty.getWidth();
                        if (btnKomunikatyWidth > 0) {
                            int licznikWidth = holder.komunikatyCounter.getWidth();
                            if (licznikWidth > 0) {
                                if (holder.komunikatyCounter.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                    RelativeLayout.LayoutParams comp = (RelativeLayout.LayoutParams) holder.komunikatyCounter.getLayoutParams();

                                    // Right margin is half the button width minus the badge width
                                    // minus 30dp in pixels. For example, a 300px button, a 40px
                                    // badge and density 2 (offset 60) give 150-40-60=50. A 160px
                                    // button gives 80-40-60=-20, which is below 1, so the offset
                                    // of 60 is used instead.
                                    int margRight = btnKomunikatyWidth / 2 - licznikWidth;
                                    int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                                            , 30, getResources().getDisplayMetrics());
                                    margRight = margRight - offset;
                                    if (margRight < 1) {
                                        margRight = offset;
                                    }

                                    // New params keep the old left, top and bottom margins but
                                    // drop any old rules. The badge is then aligned to the
                                    // button's right and top, and also to its end from KitKat on.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.setMargins(comp.leftMargin, comp.topMargin, margRight, comp.bottomMargin);
                                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.btn_komunikaty);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        layoutParams.addRule(RelativeLayout.ALIGN_END, R.id.btn_komunikaty);
                                    }
                                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btn_komunikaty);
                                    holder.komunikatyCounter.setLayoutParams(layoutParams);
                                }
                            }
                        }
                    }
                }
            });
            holder.komunikatyCounter = (TextView)mView.findViewById(R.id.btn_komunikaty_licznik);
            holder.btnNowyKupon = (Button)mView.findViewById(R.id.btn_nowy_kupon);
            holder.btnNowyKupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentKuponGra.class.getName(),
                                        new Bundle()), true, "FRAGMENT_KUPON_GRA");
                    }
                }
            });
            holder.btnKupony = (Button)mView.findViewById(R.id.btn_kupony);
            holder.btnKupony.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentKupony.class.getName(),
                                        new Bundle()), true, "FRAGMENT_KUPONY");
                    }
                }
            });
            holder.btnWyniki = (Button)mView.findViewById(R.id.btn_wyniki);
            holder.btnWyniki.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentWyniki.class.getName(),
                                        new Bundle()), true, "FRAGMENT_WYNIKI");
                    }
                }
            });
            holder.btnKalkulator = (Button)mView.findViewById(R.id.btn_kalkulator);
            holder.btnKalkulator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentKalkulator.class.getName(),
                                        new Bundle()), true, "FRAGMENT_KALKULATOR");
                    }
                }
            });
            holder.btnStatystyki = (Button)mView.findViewById(R.id.btn_statystyki);
            holder.btnStatystyki.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentStatystyki.class.getName(),
                                        new Bundle()), true, "FRAGMENT_STATYSTYKI");
                    }
                }
            });
            holder.btnStatLiczby = (Button)mView.findViewById(R.id.btn_stat_liczby);
            holder.btnStatLiczby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentStatystykiLiczb.class.getName(),
                                        new Bundle()), true, "FRAGMENT_STATYSTYKI_LICZB");
                    }
                }
            });
            holder.btnZglosSugestie = (Button)mView.findViewById(R.id.btn_zglos_sugestie);
            holder.btnZglosSugestie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getWorkflowProcess(FragmentWelcome.this) != null) {
                        getWorkflowProcess(FragmentWelcome.this).replaceFragment(getActivity()
                                        .getSupportFragmentManager(),
                                Fragment.instantiate(getActivity(), FragmentZglosSugestie.class.getName(),
                                        new Bundle()), true, "FRAGMENT_ZGLOS_SUGESTIE");
                    }
                }
            });
        }
    }

    /**
     * Empty hook, called after bindViews from onCreateView and onConfigurationChanged.
     */
    public void onLayoutReady(@Nullable View mView) {
    }

}
