package com.pl.kstelm.gramwlotka.dialog;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;

/**
 * Information shown when the new coupon screen opens. Ticking "do not show again" sets the
 * preference "internal.settings.info_after_new_ticket" to false, and the caller then stops showing
 * it.
 */
public class DialogAfterNewKupon {

    public final MaterialDialog dialog;

    public DialogAfterNewKupon(final FragmentActivity activity) {
        this.dialog = InfoDialog.build(activity, R.string.dialog_after_new_kupon_content, "internal.settings.info_after_new_ticket");
    }

    public void show() {
        dialog.show();
    }
}
