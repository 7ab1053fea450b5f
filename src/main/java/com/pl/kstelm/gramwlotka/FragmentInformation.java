/*
 * Shows the about screen: a title with the app version and a WebView showing a localized HTML
 * asset. onCreateView inflates the layout, stores the views in holder, sets the WebView to no
 * scrollbars, a transparent background and a software layer, then calls populateContent to fill in
 * the title and HTML. In debug mode the title also carries the version code. The ${DATA_LIMIT}
 * marker in the HTML is replaced with a short-formatted date from CommonVariables before loading.
 */
package com.pl.kstelm.gramwlotka;

import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class FragmentInformation extends DefaultFragment {

    private static final String TAG = FragmentInformation.class.getSimpleName();

    private static class InformationHolder {
        private WebView webView;
        private TextView titleView;
    }

    public final int titleResId = R.string.label_informacja;

    /**
     * Recreated in each onCreateView; populateContent does nothing while it is null.
     */
    @Nullable private InformationHolder holder;

    /**
     * The title uses information_title_format with the version name, plus ", rev. " and the
     * version code in debug mode; any failure falls back to the plain label. The asset path is
     * html/<language>/about.html, with the language taken from a string resource, and lines are
     * joined without line breaks.
     */
    private void populateContent(View view) {
        if (view != null && holder != null) {
            try {
                PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                holder.titleView.setText(getString(R.string.information_title_format, listener.isDebugMode() ? info.versionName + ", rev. " + CommonUtilities.getAppVersionCode(getContext()) : info.versionName));

            } catch (Exception ignored) {
                holder.titleView.setText(getString(R.string.label_informacja));
            }
            holder.webView.setHorizontalScrollBarEnabled(false);
            holder.webView.setVerticalScrollBarEnabled(false);

            try {
                StringBuilder buf = new StringBuilder();
                BufferedReader in = null;

                String str;
                try {
                    in = new BufferedReader(
                            new InputStreamReader(getActivity().getAssets().open("html/" + getString(R.string.language) + "/about.html"), "UTF-8"));
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }
                } catch (IOException e) {
                    // On a read failure the buffer keeps what was read, so a partial or empty page
                    // is loaded instead of none.
                    Log.e(TAG, e.getLocalizedMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }

                // The regex escapes the dollar sign and the braces so the literal marker
                // ${DATA_LIMIT} is matched, and each occurrence is replaced.
                String content = buf.toString().replaceAll("\\$\\{DATA_LIMIT\\}", CommonUtilities.formatDateShort(CommonVariables.calendarApril2014.getTime()));
                // Loads the assembled HTML as a string, passing "null" as the base URL and an
                // empty history URL.
                holder.webView.loadDataWithBaseURL("null", content, "text/html", "utf-8", "");
            } catch (Exception e) {
                // Reached by failures outside the read itself, such as in the replacement or the
                // load; the page is then left as it was.
                Log.e(TAG, "Brak pliku: android_asset/html/" + getString(R.string.language) + "/about.html");
            }
            // przezroczyste tło WebView
            holder.webView.setBackgroundColor(0);

            try {
                // Looks up setLayerType by reflection and sets a software layer on the WebView;
                // any failure is ignored and the default layer type remains.
                Method getLayerTypeMethod = View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
                getLayerTypeMethod.invoke(holder.webView, new Object[]{View.LAYER_TYPE_SOFTWARE, new Paint()});
            } catch (Exception ignored) {
            }
        }
    }

    // ========= Cykl życia fragmentu ==========

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener.setTitle(titleResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        setHasOptionsMenu(true);

        holder = new InformationHolder();
        if (view != null) {
            holder.titleView = view.findViewById(R.id.informacja_tytul);
            holder.webView = view.findViewById(R.id.webView_about);
        }
        // The WebView is configured here and again in populateContent with the same settings.
        holder.webView.setHorizontalScrollBarEnabled(false);
        holder.webView.setVerticalScrollBarEnabled(false);
        holder.webView.setBackgroundColor(0);

        try {
            Method getLayerTypeMethod = View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
            getLayerTypeMethod.invoke(holder.webView, new Object[]{View.LAYER_TYPE_SOFTWARE, new Paint()});
        } catch (Exception ignored) {
        }

        populateContent(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_information);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        listener.logEvent("select_content", "view", "open", "FRAGMENT_INFORMACJA");
    }

    @Override
    public void loadContent() {
    }
}
