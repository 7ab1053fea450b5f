package com.pl.kstelm.gramwlotka.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;

/**
 * Information shown after a coupon was read from a photo: the read bets should be checked against
 * the coupon. Ticking "do not show again" sets the preference "internal.settings.info_after_ocr" to
 * false, and the caller then stops showing it.
 */
public class DialogAfterOcr {

    public final MaterialDialog dialog;

    public DialogAfterOcr(final ActivityMain activity) {
        this.dialog = InfoDialog.build(activity, R.string.dialog_after_ocr_content, "internal.settings.info_after_ocr");
    }

    public void show() {
        dialog.show();
    }
}
