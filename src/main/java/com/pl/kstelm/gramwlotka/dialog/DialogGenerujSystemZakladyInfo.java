package com.pl.kstelm.gramwlotka.dialog;

import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialogEx;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

/**
 * Information shown when the option to generate the bets of a system is ticked. Ticking "do not
 * show again" sets the preference "internal.settings.info_generuj_system_zaklady" to false, and the
 * caller then stops showing it.
 */
public class DialogGenerujSystemZakladyInfo {

    public final MaterialDialog dialog;

    public DialogGenerujSystemZakladyInfo(final FragmentActivity activity) {
        this.dialog = new MaterialDialogEx.Builder(activity)
                .title(R.string.label_informacja)
                .content(activity.getString(R.string.dialog_generuj_system_zaklady_content))
                .cancelable(true)
                .checkBoxPromptRes(R.string.dialog_info_nie_pokazuj, false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CommonUtilities.putBooleanSetting(activity.getApplicationContext(), "internal.settings.info_generuj_system_zaklady", !isChecked);
                    }
                })
                .positiveText(R.string.close)
                .build();
    }

    public void show() {
        dialog.show();
    }
}
