package com.afollestad.materialdialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * The project's MaterialDialog. Its Builder returns its own type from the setters the code chains
 * before keeping the builder in a MaterialDialogEx.Builder variable, and build() gives a
 * MaterialDialogEx.
 */
public class MaterialDialogEx extends MaterialDialog {

    protected MaterialDialogEx(Builder builder) {
        super(builder);
    }

    public static class Builder extends MaterialDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public Builder title(@StringRes int titleRes) {
            super.title(titleRes);
            return this;
        }

        @Override
        public Builder content(@NonNull CharSequence content) {
            super.content(content);
            return this;
        }

        @Override
        public Builder cancelable(boolean cancelable) {
            super.cancelable(cancelable);
            return this;
        }

        @Override
        public Builder items(@NonNull CharSequence... items) {
            super.items(items);
            return this;
        }

        @Override
        public Builder itemsCallbackSingleChoice(int selectedIndex, @NonNull ListCallbackSingleChoice callback) {
            super.itemsCallbackSingleChoice(selectedIndex, callback);
            return this;
        }

        @Override
        public Builder positiveText(@StringRes int positiveRes) {
            super.positiveText(positiveRes);
            return this;
        }

        @Override
        public MaterialDialogEx build() {
            return new MaterialDialogEx(this);
        }
    }
}
