/*
 * Shows the stored messages from the content provider in a pull-to-refresh list, newest first, and
 * handles the actions on each one: opening it in a dialog or jumping to its coupon, deleting one,
 * all, or those sharing a title, and adding it to the device calendar. A CursorLoader with
 * PROJECTION feeds the list, and every deletion goes through the ContentResolver and then calls
 * onBeforeLoad so the list reloads. The workflowProcess taken from the listener in
 * onActivityCreated supplies confirmation dialogs and coupon navigation. The worked flag limits
 * the single-delete warning to the first deletion after each view creation, and a message id
 * passed in the arguments is opened once the first load finishes.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.adapter.BaseRecyclerAdapter;
import com.pl.kstelm.gramwlotka.adapter.KomunikatRecyclerAdapter;
import com.pl.kstelm.gramwlotka.interfaces.FragmentMenuCallback;
import com.pl.kstelm.gramwlotka.interfaces.ItemClickListener;
import com.pl.kstelm.gramwlotka.object.Komunikat;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.SendMessageStatusAsyncTask;
import com.pl.kstelm.gramwlotka.task.TryToRegisterAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentHome extends DefaultListFragment implements FragmentMenuCallback {
    static final String TAG = FragmentHome.class.getSimpleName();

    /**
     * Base URI of the messages table; a single row is addressed by appending "/" and its _id, as
     * deleteMessage does.
     */
    private static final Uri MESSAGES_URI = MyContentProvider.messageUri;

    /**
     * Columns requested by onCreateLoader for the list cursor.
     */
    private static final String[] PROJECTION = {
            "_id",
            "termin",
            "tytul",
            "tresc",
            "external_id",
            "kupon_id",
            "nieodczytana"
    };

    /**
     * Views of fragment_home, assigned in onCreateView; they stay null before that, which is why
     * onPause and onLoadFinished check swipeContainer.
     */
    private static class HomeHolder {
        private RecyclerView recyclerView;
        private SwipeRefreshLayout swipeContainer;
    }

    public final int titleResId = R.string.menu_home;

    private final HomeHolder holder = new HomeHolder();

    @Nullable
    private WorkflowProcess workflowProcess;

    /**
     * Becomes true after the first deleteMessage and is reset in onCreateView; while false and
     * workflowProcess exists, single deletions first go through a warning dialog.
     */
    private boolean worked = false;
    @Nullable
    private Context context = null;

    /**
     * Looks the message up by its external id rather than the local _id, clears its unread flag,
     * then shows it in a non-fullscreen, non-cancelable dialog; an unknown id does nothing.
     */
    public void openMessage(long messageExtId) {
        if (isActivityAlive()) {
            Komunikat komunikat = GlobalDAO.getKomunikatByExternalId(getActivity().getContentResolver(), messageExtId);
            if (komunikat != null) {
                if (komunikat.unread) {
                    // wykasuj także znacznik nieprzeczytanej
                    GlobalDAO.clearUnreadMessage(getActivity(), komunikat.id);
                }

                showMessageDialog(komunikat, false, false);
            }
        }
    }

    /**
     * The argument is the row _id despite its name, e.g. 42 gives MESSAGES_URI + "/42"; setting
     * worked makes later single deletions skip the warning until the view is recreated.
     */
    private void deleteMessage(long pos) {
        if (context != null) {
            Uri uri = Uri.parse(MESSAGES_URI + "/" + pos);
            context.getContentResolver().delete(uri, null, null);

            this.worked = true;
            onBeforeLoad();
        }
    }

    /**
     * Opens a message whose external id came in the arguments under "messageExtId", where 0 means
     * none.
     */
    private void openPendingMessage() {
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("messageExtId")) {
            final int messageExtId = extras.getInt("messageExtId");
            if (messageExtId != 0) {
                // Removing the key ensures later loader callbacks, which call this again, do not
                // reopen the same message.
                extras.remove("messageExtId");
                // otwarcie komunikatu z opóźnieniem
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentHome.this.openMessage(messageExtId);
                    }
                }, 100);
            }
        }
    }

    /**
     * A null selection deletes every message; unlike deleteMessage this leaves worked unchanged.
     */
    private void deleteAllMessages() {
        if (context != null) {
            context.getContentResolver().delete(MESSAGES_URI, null, null);
            onBeforeLoad();
        }
    }

    // ========= Cykl życia fragmentu ==========

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: context is assigned before the registration task is created, since that
        // task receives it and gets null if the activity is finishing.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && !getActivity().isFinishing()) {
            context = getActivity().getApplicationContext();
        }

        listener.setTitle(titleResId);

        workflowProcess = listener.getWorkflow();
        if (workflowProcess != null) {
            // Hands this fragment to the workflow so the workflow can call back into it.
            workflowProcess.setFragment(this);
        }

        TryToRegisterAsyncTask tryToRegisterAsyncTask = new TryToRegisterAsyncTask(context);
        tryToRegisterAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the adapter, worked and workflowProcess across configuration
        // changes, so onCreateView can reuse the existing adapter.
        setRetainInstance(true);
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle params) {
        // No selection, so all messages are listed, ordered by _id descending so the most recently
        // inserted comes first.
        return new CursorLoader(getActivity(), MESSAGES_URI, PROJECTION, null, null, "_id DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Each new view starts with worked false, so the first single deletion in it warns again.
        this.worked = false;

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        if (view != null) {
            holder.swipeContainer = view.findViewById(R.id.swipe_container);
            holder.recyclerView = view.findViewById(R.id.recyclerView);
            applyPadding(view);
            holder.swipeContainer.setOnRefreshListener(this);
            holder.swipeContainer.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);

            // A retained adapter is reused; otherwise one is created with no cursor yet.
            if (getAdapter() == null) {
                setAdapter(createAdapter(null));
            }

            holder.recyclerView.setAdapter(getAdapter());
            holder.recyclerView.setHasFixedSize(true);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Pull-to-refresh is enabled only while the first item is fully visible, so
                    // dragging down in the middle of the list scrolls instead of refreshing.
                    holder.swipeContainer.setEnabled(
                            layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen clears the unread markers of all coupons and messages.
        if (isActivityAlive()) {
            Context context = getActivity().getApplicationContext();
            if (context != null) {
                GlobalDAO.clearUnreadKupony(context);
                GlobalDAO.clearUnreadMessages(context);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (holder.swipeContainer != null) {
            // Stops the refresh spinner so it is not still running when the fragment comes back.
            holder.swipeContainer.setRefreshing(false);
            holder.swipeContainer.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setHelpLayout(R.layout.help_home);
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        listener.logEvent("select_content", "view", "open", "FRAGMENT_HOME");
    }

    @Override
    public void onDetailsChosen(long id, Object objectView) {
        if (isActivityAlive()) {
            Komunikat komunikat = GlobalDAO.getKomunikatById(getActivity().getContentResolver(), id);
            if (komunikat.unread) {
                // wykasuj także znacznik nieprzeczytanej
                GlobalDAO.clearUnreadMessage(getActivity(), id);
            }
            if (komunikat.couponId == null || komunikat.couponId == 0) {
                showMessageDialog(komunikat, true, true);
            } else {
                if (workflowProcess != null) {
                    workflowProcess.showKuponZaklady(komunikat.couponId, null);

                    if (komunikat.unread) {
                        onBeforeLoad();
                    }
                }
            }
        }
    }

    @Override
    public void onRemoveSimilarChosen(long positionId) {
        if (context != null) {
            final String titles[] = GlobalDAO.getSameTitleMessageIds(context.getContentResolver(), positionId);
            if (titles.length > 0) {
                if (workflowProcess != null) {
                    workflowProcess.showTitledDialog(new MaterialDialog.SingleButtonCallback() {
                                           @Override
                                           public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                               FragmentHome.this.deleteMessagesById(titles);
                                               CommonUtilities.showMessage(getActivity(), FragmentHome.this.getString(R.string.list_deleted));
                                           }
                                       },
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull
                                        DialogAction which) {
                                    dialog.dismiss();
                                }
                            },
                            getString(R.string.question_remove_recurrent_list, titles.length));
                } else {
                    // No workflow yet means no dialog can be shown, so only a wait message
                    // appears.
                    CommonUtilities.showMessage(getActivity(), getString(R.string.please_wait));
                }
            }
        }
    }

    /**
     * Builds one placeholder per id and passes the ids as selection arguments, e.g. three ids give
     * "_id IN (?,?,?)"; an empty array or a null context deletes nothing.
     */
    private void deleteMessagesById(String[] pos) {
        int len = pos.length;
        if (len > 0 && context != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if (i > 0) sb.append(",");
                sb.append("?");
            }

            context.getContentResolver().delete(MyContentProvider.messageUri,
                    "_id IN (" + sb + ")",
                    pos);

            onBeforeLoad();
        }
    }

    @Override
    public void onCopyChosen(long pos) {

    }

    @Override
    public BaseRecyclerAdapter createAdapter(Cursor cursor) {
        KomunikatRecyclerAdapter adapter = new KomunikatRecyclerAdapter(getActivity(), cursor, this);
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                ImageButton imageButton = v.findViewById(R.id.submenu);
                if (imageButton != null) {
                    imageButton.performClick();
                }
                return true;
            }

            @Override
            public void onItemClick(int position, View v) {
                if (getAdapter() != null) {
                    final long positionId = getAdapter().getItemId(position);
                    FragmentHome.this.onDetailsChosen(positionId, null);
                }
            }
        });

        return adapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        if (holder.swipeContainer != null) {
            // The refreshing flag is cleared through post, so the change runs on the view's
            // message queue after the current pass.
            holder.swipeContainer.post(new Runnable() {
                @Override public void run() {
                    holder.swipeContainer.setRefreshing(false);
                }
            });
        }

        // Called on every load; openPendingMessage removes its argument key, so the message opens
        // at most once.
        openPendingMessage();
    }

    /**
     * fullScreen only selects the window animation. The Remove button deletes at once with a
     * broadcast when there is no workflow or a deletion already happened in this view, otherwise
     * it asks via the warning dialog; the confirmed path deletes without the broadcast.
     */
    private void showMessageDialog(final Komunikat komunikat, boolean fullScreen, boolean cancelable) {
        if (komunikat != null) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(komunikat.title)
                    .customView(R.layout.dialog_komunikat, false)
                    .cancelable(cancelable)
                    .negativeText(R.string.remove)
                    .positiveText(R.string.close)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Same rule as onRemoveChosen: warn only before the first deletion
                            // in this view.
                            if (workflowProcess == null || FragmentHome.this.worked) {
                                FragmentHome.this.deleteMessage(komunikat.id);
                                CommonUtilities.broadcastMessage(getActivity().getApplicationContext(),
                                        getString(R.string.successfully_deleted),
                                        true);
                            } else {
                                workflowProcess.showWarningDialog(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        FragmentHome.this.deleteMessage(komunikat.id);
                                    }
                                });
                            }
                        }
                    }).build();

            TextView txtDate = (TextView) dialog.findViewById(R.id.komunikat_data);
            if (txtDate != null)
                txtDate.setText(komunikat.term != null ? CommonVariables.dateTimeFormat.format(komunikat.term) : "-");

            TextView txtTitle = (TextView) dialog.findViewById(R.id.komunikat_tresc);
            if (txtTitle != null) txtTitle.setText(komunikat.content);

            // Fullscreen dialogs get the dialogAnimation window style; others keep the default
            // animation.
            if (fullScreen && dialog.getWindow() != null)
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;

            dialog.show();

            // After showing, a status update with code "2", the external id and the local id is
            // sent, but only if it was not already sent, an external id exists and the network is
            // available.
            if (!komunikat.ackSent && !TextUtils.isEmpty(komunikat.externalId) && NetworkUtil.isNetworkAvailable(getActivity())) {
                new SendMessageStatusAsyncTask(getActivity().getApplicationContext())
                        .execute(komunikat.externalId, "2", komunikat.id + "");
            }
        }
    }

    @Override
    public void onRemoveAllChosen() {
        if (workflowProcess != null) {
            workflowProcess.showConfirmDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    FragmentHome.this.deleteAllMessages();
                    if (context != null)
                        CommonUtilities.showMessage(context, getString(R.string.list_deleted));
                }
            });
        } else {
            CommonUtilities.showMessage(getActivity(), getString(R.string.please_wait));
        }
    }

    @Override
    public void onModifyChosen(long pos, Object obj) {
        if (context != null) {
            Komunikat komunikat = GlobalDAO.getKomunikatById(context.getContentResolver(), pos);
            // An id of 0 is treated as "message not found", and nothing is added.
            if (komunikat.id != 0) {
                Calendar calendar = Calendar.getInstance();

                Pattern pattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
                Matcher matcher = pattern.matcher(komunikat.content);
                if (matcher.find()) {
                    try {
                        Date date = CommonVariables.dateFormat.parse(matcher.group());
                        calendar.setTime(date);
                        Log.d(TAG, "Ustawiona data: " + calendar.getTime());
                    } catch (Exception ignored) {
                    }
                }

                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                Log.d(TAG, "Ustawiony czas: " + calendar.getTime());

                try {
                    addToCalendar(calendar, 0, komunikat.title, komunikat.content);
                } catch (ActivityNotFoundException e) {
                    // Raised when no activity can handle the insert intent; the user only sees the
                    // wait message.
                    CommonUtilities.showMessage(getActivity(), getString(R.string.please_wait));
                }
            }
        }
    }

    @Override
    public void onRemoveChosen(final long pos, Object obj, int position) {
        if (worked || workflowProcess == null) {
            deleteMessage(pos);
            if (context != null) {
                CommonUtilities.showMessage(context, getString(R.string.successfully_deleted));
            }
        } else {
            workflowProcess.showWarningDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    FragmentHome.this.deleteMessage(pos);
                }
            });
        }
    }

    @Override
    public int getLoaderId() {
        // Identifies this fragment's cursor loader to the loader machinery.
        return 2;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addToCalendar(Calendar calendar, int addMinutes, String title, String description) throws ActivityNotFoundException {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(calendar.getTime());
        if (addMinutes != 0) {
            endCalendar.add(Calendar.MINUTE, addMinutes);
        }

        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);

        try {
            // sprawdź najpierw, czy jest aktywność obsługująca intent
            if (context != null) {
                // With a context, the intent is started only if some activity resolves it;
                // otherwise nothing happens.
                if (CommonUtilities.isIntentResolvable(context, intent)) {
                    startActivity(intent);
                }
            } else {
                // Intent.setType clears the Events data URI, so this branch and the catch below
                // rely only on the event MIME type to find a handler.
                intent.setType("vnd.android.cursor.item/event");
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            intent.setType("vnd.android.cursor.item/event");
            startActivity(intent);
        }
    }
}
