package com.pl.kstelm.gramwlotka;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.NotificationHelper;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replays queued server tasks while the network lasts, disables the network receiver once the
 * queue is empty, and starts or stops PushService to match the preference.
 */
public class NetworkChangeIntentService extends IntentService
{
	/**
	 * The worker name doubles as the log tag used below.
	 */
	public NetworkChangeIntentService() {
		super("NetworkChangeIntentSvc");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the startForeground call made on Android O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			stopForeground(true);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// On Android O and later the receiver starts this service with startForegroundService, so
		// it must enter the foreground before doing any work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(1, new NotificationHelper(this)
					.buildNotification(getString(R.string.app_name),
							getString(R.string.app_starting))
					.build());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Null preferences count as not blocked.
		if ((preferences == null || !"1".equals(preferences.getString("internal.settings.app_blocked", "")))
				&& NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED)
		{
			int proba;
			Cursor cd = null;
			try
			{
				// process the queued tasks while the network is available
				cd = this.getContentResolver().query(MyContentProvider.todoUri,
						new String[] {"_id", "typ", "wartosc", "wartosc2", "proba"},
						null, null,
						"_id");
				if (cd != null)
				{
					ServerUtilities su = new ServerUtilities();
					for (cd.moveToFirst(); !cd.isAfterLast() && NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED; cd.moveToNext())
					{
						long itemRowQ = cd.getLong(cd.getColumnIndex("_id"));
						String itemTypQ = cd.getString(cd.getColumnIndex("typ"));
						String itemWartoscQ = cd.getString(cd.getColumnIndex("wartosc"));
						String itemWartosc2Q = cd.getString(cd.getColumnIndex("wartosc2"));
						// Current retry count; each failed attempt writes it back incremented by
						// one.
						proba = cd.getInt(cd.getColumnIndex("proba"));
						// Rows with empty wartosc are skipped but not deleted, so they stay queued
						// and keep the count above zero.
						if (TextUtils.isEmpty(itemWartoscQ))
							continue;
						if ("GetWynikAsyncTask".equals(itemTypQ))
						{
							// wartosc has the form "a;b[;c[;d]]". For example, "x;y" queued from
							// FCM fetches with null third and fourth arguments. Fewer than two
							// fields leaves the row untouched.
							String[] kolPar = itemWartoscQ.split(";");
							if (kolPar.length >= 2)
							{
								String phpResponse = su.fetchResult(this, kolPar[0], kolPar[1],
										kolPar.length >= 3 ? kolPar[2] : null,
										kolPar.length >= 4 ? kolPar[3] : null);
								// An empty response changes nothing. Only a non-empty response
								// that parses to no results counts as a failed attempt.
								if (!TextUtils.isEmpty(phpResponse))
								{
									LongSparseArray<Wynik> updatedWyniki = GlobalDAO.parseWynikiResponse(this, phpResponse, null, null, false);
									if (updatedWyniki.size() > 0)
									{
										GlobalDAO.checkWynikiForWins(this, getContentResolver(), updatedWyniki, null);
										GlobalDAO.deleteProbaMessages(this, itemRowQ);
									}
									else
										GlobalDAO.updateProba(this, itemRowQ, proba + 1);
								}
							}
						}
						else if ("SendMessage".equals(itemTypQ))
						{
							JSONObject operationLog = su.sendSuggestion(this, itemWartoscQ);
							try
							{
								// A null reply or a failed result status counts as a failure. A
								// reply without "result" throws JSONException, which is logged and
								// leaves the row as it was.
								if (operationLog == null || CommonVariables.failedStatusName.equals(operationLog.getString("result")))
									GlobalDAO.updateProba(this, itemRowQ, proba + 1);
								else
									GlobalDAO.deleteProbaMessages(this, itemRowQ);
							}
							catch (JSONException | IllegalArgumentException ex)
							{
								Log.e("NetworkChangeIntentSvc", ex.getLocalizedMessage());
							}
						}
						else if ("PostDataAsyncTask".equals(itemTypQ))
						{
							// Here wartosc is the URL and wartosc2 the JSON body.
							if (new ServerUtilities().sendJson(this, itemWartoscQ, itemWartosc2Q))
								GlobalDAO.deleteProbaMessages(this, itemRowQ);
							else
								GlobalDAO.updateProba(this, itemRowQ, proba + 1);
						}
					}
				}
			}
			catch (SQLiteException ex)
			{
				Log.w("NetworkChangeIntentSvc", ex.getLocalizedMessage());
			}
			finally
			{
				if (cd != null && !cd.isClosed())
					cd.close();
			}
			Cursor cd2 = null;
			try
			{
				// The count query runs even if the loop stopped early, so a partly processed queue
				// keeps the receiver enabled.
				cd2 = this.getContentResolver().query(MyContentProvider.todoUri,
						new String[] {"count(_id) AS count"},
						null, null, null);
				// The receiver is disabled once the queue is empty (the count is 0).
				if (cd2 != null && cd2.moveToFirst() && cd2.getInt(0) == 0)
					NetworkChangeReceiver.disableReceiver(this);
			}
			catch (SQLiteException ex2)
			{
				Log.w("NetworkChangeIntentSvc", ex2.getLocalizedMessage());
			}
			finally
			{
				if (cd2 != null && !cd2.isClosed())
					cd2.close();
			}
			// With the own-push preference off or missing, a running PushService is stopped; with
			// it on, PushService is started if not already running.
			if (preferences == null || !preferences.getBoolean("prefs.list.powiadom_wlasny_push", false))
			{
				if (CommonUtilities.isPushServiceRunning(this))
					stopService(new Intent(this, PushService.class));
			}
			else if (!CommonUtilities.isPushServiceRunning(this))
				startService(new Intent(this, PushService.class));
		}
		else
			stopService(new Intent(this, PushService.class));
	}
}
