/*
 * Shows a one-button alert dialog built from a title, message and button label passed through the
 * fragment arguments, and reports its closing to an optional listener. newInstance stores the
 * three strings in a Bundle, onCreate copies them into fields, and onCreateDialog builds the
 * AlertDialog from those fields. Both a positive-button press and a cancel call
 * closeListener.onClose, so the listener hears about either way of closing. The instance is
 * retained across configuration changes, which keeps the listener field set after rotation.
 */
package com.pl.kstelm.gramwlotka.util.permission;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PermissionDialogFragment extends DialogFragment {

    public static String TAG = "PermissionDialogFragment";

    public String title;
    public String message;
    public String buttonText;

    /**
     * Not part of the arguments Bundle, so it survives only as long as this instance; set it
     * through setCloseListener.
     */
    public IOnCloseListener closeListener;

    public static PermissionDialogFragment newInstance(@Nullable String title, @NonNull String message, @Nullable String buttonText) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button_text", buttonText);

        fragment.setArguments(args);

        return fragment;
    }

    
    public void setCloseListener(IOnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Cancelling by back press or touching outside notifies the listener just as the button does.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        if(closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its closeListener across activity recreation;
        // onDestroyView checks this flag.
        setRetainInstance(true);
        // Without arguments the three fields stay null and onCreateDialog falls back to no title,
        // no message and the OK label.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            buttonText = getArguments().getString("button_text");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        if(title != null) {
            alertDialog.setTitle(title);
        }

        if(message != null) {
            alertDialog.setMessage(message);
        }

        // A null buttonText falls back to the platform's OK string.
        alertDialog.setPositiveButton( (buttonText != null ? buttonText : getString(android.R.string.ok)),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(closeListener != null) {
                        closeListener.onClose();
                    }
                }
            });

        return alertDialog.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained fragment's dialog from being dismissed
        // while its view is torn down, so it shows again after recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface IOnCloseListener {
        void onClose();
    }
}
