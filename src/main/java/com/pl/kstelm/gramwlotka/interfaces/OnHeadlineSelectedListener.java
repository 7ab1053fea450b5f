/*
 * Contract a hosting screen fulfils for its fragments. It covers title and page control, shared
 * settings, the current workflow and dialog, and headline and text display. It also covers event
 * logging and checks of data, navigation, debug and purchase state.
 */
package com.pl.kstelm.gramwlotka.interfaces;

import android.app.Dialog;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

public interface OnHeadlineSelectedListener {
    void setTitle(int titleRes);

    void setTitle(String s);

    void showPageAt(int pageAt);

    int getPageIndex();

    boolean hasData();

    boolean canNavigate();

    @Nullable
    WorkflowProcess getWorkflow();

    @Nullable
    Dialog getDialog();

    /**
     * Categories are varargs, so a headline may be added with none.
     */
    void addHeadline(String header, String description, String date, String href, String... categories);

    void showText(String s);

    void refreshView();

    @NonNull
    SharedPreferences getSettings();

    void setSubtitle(String subtitle);

    void setHelpLayout(int layoutRes);

    void logEvent(String event, String param, String value, String name);

    boolean isDebugMode();

    boolean isPurchased();

    boolean hasPaidAccess();

    void purchase();
}
