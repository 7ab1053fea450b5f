/*
 * Lets the user type or dictate a suggestion and send it. Dictation starts the platform speech
 * recognizer, and the first result comes back through onActivityResult and is appended to the text
 * field. On send, a blank message only shows a notice. Offline, the message is stored locally
 * through GlobalDAO on a background thread. Online, a non-cancelable progress dialog is shown and
 * WyslijSugestieAsyncTask receives the message, the dialog and the text field. The instance is
 * retained across recreation.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.task.WyslijSugestieAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.util.ArrayList;

public class FragmentZglosSugestie extends DefaultFragment {

    public final static String TAG = "FragmentZglosSugestie";

    /**
     * Last started send task; each online send replaces it.
     */
    @Nullable public AsyncTask<String, Void, String> sendTask;
    @Nullable public ZglosSugestieHolder holder = null;

    /**
     * Passed to listener.setTitle in onActivityCreated.
     */
    public final int titleRes = 2131755639;

    public FragmentZglosSugestie() {
    }

    private static class ZglosSugestieHolder {
        public Button sendButton;
        public EditText messageText;
        public TextView infoText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener.setTitle(titleRes);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // 1001 matches the request code used by the dictate button, and only an OK result is used.
        // The first recognized phrase is appended after a space, and an empty first phrase is
        // ignored.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> speechArray = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (holder != null && speechArray != null && !"".equals(speechArray.get(0))) {
                holder.messageText.append(" " + speechArray.get(0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Pans the window so the focused field stays visible when the keyboard opens. This
            // applies only if an activity is already attached during onCreate.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setRetainInstance(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zglos_sugestie, container, false);
        holder = new ZglosSugestieHolder();
        setHasOptionsMenu(true);
        if (view != null) {
            holder.sendButton = (Button)view.findViewById(R.id.buttonSend);
            holder.messageText = (EditText)view.findViewById(R.id.messageText);
            holder.infoText = (TextView)view.findViewById(R.id.info_wysylane_dane);
        }

        // Only a warning when the screen opens; sending stays possible because the offline branch
        // stores the message.
        if (getActivity() != null && !NetworkUtil.isOnline(getActivity())) {
            CommonUtilities.showMessage(getActivity().getApplicationContext(), getString(2131755175));
        }
        // Requests focus and calls performClick for accessibility. Returning false lets the
        // EditText still handle the touch itself, such as placing the cursor.
        holder.messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // touch event will occur whenever the user clicked on the edittext
                holder.messageText.requestFocusFromTouch();
                view.performClick();
                return false;
            }
        });
        view.findViewById(R.id.buttonDictate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uses the free-form language model. When no recognizer activity exists,
                    // ActivityNotFoundException is only logged and the text is left untouched.
                    startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 1001);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Speech recognition not available", e);
                }
            }
        });
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All send work is skipped unless isActivityActive() returns true.
                if (isActivityActive()) {
                    final Context appContext = getActivity().getApplicationContext();
                    String message = "";
                    if (holder.messageText != null && holder.messageText.getText() != null) {
                        message = holder.messageText.getText().toString();
                    }
                    // Whitespace counts as empty: "   " trims to "", so a notice is shown and
                    // nothing is sent or stored.
                    if ("".equals(message.trim())) {
                        CommonUtilities.showMessage(appContext, getString(2131755177));
                    } else {
                        if (!NetworkUtil.isOnline(appContext)) {
                            // Copied into a final local for the Runnable. The insert runs off the
                            // main thread, and the notice and text reset below do not wait for it.
                            final String finMessage = message;
                            Thread myThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (appContext != null) {
                                        GlobalDAO.insertMessage(appContext, "SendMessage", finMessage);
                                    }
                                }
                            });
                            myThread.start();
                            CommonUtilities.showMessage(appContext, getString(2131755614));
                            if (holder.messageText != null && holder.messageText.getText() != null) {
                                // The field is set to a string resource rather than cleared.
                                holder.messageText.setText(getString(2131755173));
                            }
                        } else {
                            // Indeterminate progress with cancelable(false), so the user cannot
                            // dismiss it by back press or outside touch.
                            MaterialDialog sendProgress = new MaterialDialog.Builder(getActivity())
                                    .title(2131755714)
                                    .content(getString(2131755715))
                                    .cancelable(false)
                                    .progress(true, 0)
                                    .build();
                            if (isActivityActive()) {
                                sendProgress.show();
                            }
                            sendTask = new WyslijSugestieAsyncTask(appContext, sendProgress, holder.messageText);
                            // The message is the task's only real argument; the other two slots
                            // are null.
                            sendTask.execute(message, null, null);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_zglos_sugestie);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        listener.logEvent("select_content", "view", "open", "FRAGMENT_ZGLOS_SUGESTIE");
    }

    @Override
    public void loadContent() {
    }
}
