package com.pl.kstelm.gramwlotka.dialog;

import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialogEx;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

/**
 * Information shown after a coupon was read from a photo: the read bets should be checked against
 * the coupon. Ticking "do not show again" sets the preference "internal.settings.info_after_ocr" to
 * false, and the caller then stops showing it.
 */
public class DialogAfterOcr {

    public final MaterialDialog dialog;

    public DialogAfterOcr(final ActivityMain activity) {
        this.dialog = new MaterialDialogEx.Builder(activity)
                .title(R.string.label_informacja)
                .content(activity.getString(R.string.dialog_after_ocr_content))
                .cancelable(true)
                .checkBoxPromptRes(R.string.dialog_info_nie_pokazuj, false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CommonUtilities.putBooleanSetting(activity.getApplicationContext(), "internal.settings.info_after_ocr", !isChecked);
                    }
                })
                .positiveText(R.string.close)
                .build();
    }

    public void show() {
        dialog.show();
    }
}
