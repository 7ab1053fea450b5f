package com.pl.kstelm.gramwlotka.dialog;

import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

/**
 * The information dialogs' common form: a text, "do not show again" and close. Ticking "do not show
 * again" sets the given preference to false, and the caller then stops showing it.
 */
final class InfoDialog {

    private InfoDialog() {
    }

    static MaterialDialog build(final FragmentActivity activity, int contentRes, final String preferenceKey) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.label_informacja)
                .content(activity.getString(contentRes))
                .cancelable(true)
                .checkBoxPromptRes(R.string.dialog_info_nie_pokazuj, false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CommonUtilities.putBooleanSetting(activity.getApplicationContext(), preferenceKey, !isChecked);
                    }
                })
                .positiveText(R.string.close)
                .build();
    }
}
