package com.pl.kstelm.gramwlotka.dialog;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;

/**
 * Information shown when the option to generate the bets of a system is ticked. Ticking "do not
 * show again" sets the preference "internal.settings.info_generuj_system_zaklady" to false, and the
 * caller then stops showing it.
 */
public class DialogGenerujSystemZakladyInfo {

    public final MaterialDialog dialog;

    public DialogGenerujSystemZakladyInfo(final FragmentActivity activity) {
        this.dialog = InfoDialog.build(activity, R.string.dialog_generuj_system_zaklady_content, "internal.settings.info_generuj_system_zaklady");
    }

    public void show() {
        dialog.show();
    }
}
