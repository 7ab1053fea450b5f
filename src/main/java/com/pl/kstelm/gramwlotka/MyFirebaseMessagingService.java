/*
 * Handles incoming FCM data messages. It reads title, msg, id and link from the payload. If msg
 * matches the info pattern, it first runs the embedded command. It then stores the remaining text
 * and shows it as a notification, unless a message with the same positive external id is already
 * stored. Finally, when online, it reports the id back to the server with status "1". Result
 * commands fetch from the server at once when connected; otherwise they queue a
 * "GetWynikAsyncTask" row that NetworkChangeIntentService replays later. onNewToken hands each
 * refreshed token to registration.
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	public static final String TAG = "MyFirebaseMessagingService";

	public MyFirebaseMessagingService()
	{
		super();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages without a data map carry nothing this service uses, so they are dropped before
		// any logging.
		if (remoteMessage.getData() == null || remoteMessage.getData().isEmpty())
			return;

		Map<?, String> recievedData = remoteMessage.getData();
		String subject = recievedData.get("title");
		String dataMsg = recievedData.get("msg");
		String externalId = recievedData.get("id");
		String link = recievedData.get("link");

		Log.d(TAG, CommonVariables.dateTimeFormat.format(new Date(System.currentTimeMillis())) + ": " + "Received message");
		Log.d(TAG, "Message title: " + subject);
		Log.d(TAG, "Message: " + dataMsg);
		Log.d(TAG, "External id: " + externalId);
		Log.d(TAG, "Link: " + link);

		// Without msg nothing is parsed, stored or acknowledged, even when an id is present.
		if (dataMsg == null) {
			Log.w(TAG, "GCM Message == NULL !!!");
			return;
		}

		// Connectivity is sampled once, so the same answer decides both the immediate result fetch
		// and the final status report.
		boolean checkConnectivity = NetworkUtil.isNetworkAvailable(this);

		Matcher infoMessageMatcher = CommonVariables.infoMessagePattern.matcher(dataMsg);
		// The code treats group 1 as the command name, group 2 as '|'-separated parameters and
		// group 3 as the text to show.
		if (infoMessageMatcher.matches())
		{
			// handle commands embedded in the message
			if ("WYNIK".equals(infoMessageMatcher.group(1)) ||
					"WYGRANA".equals(infoMessageMatcher.group(1)))
			{
				String[] kolPar = infoMessageMatcher.group(2).split("\\|");
				// Only the first two fields are used, so "A|B|C" fetches with A and B. When
				// offline, they are queued as "A;B", because the replay service splits on ';'.
				if (kolPar.length < 2)
					Log.w(TAG, "Bad params: " + infoMessageMatcher.group(2));
				else if (checkConnectivity)
				{
					ServerUtilities su = new ServerUtilities();
					String response = su.fetchResult(this, kolPar[0], kolPar[1], null, null);
					if (!TextUtils.isEmpty(response))
					{
						// The last flag is true only for WYNIK and false for WYGRANA; wins are
						// checked only when parsing produced at least one result.
						LongSparseArray<Wynik> updatedWyniki = GlobalDAO.parseWynikiResponse(this, response, null, null,"WYNIK".equals(infoMessageMatcher.group(1)));
						if (updatedWyniki.size() > 0)
							GlobalDAO.checkWynikiForWins(this, getContentResolver(), updatedWyniki, null);
					}
				}
				else
					GlobalDAO.insertMessage(getApplicationContext(), "GetWynikAsyncTask", kolPar[0] + ";" + kolPar[1]);
			}
			else if ("KUMUL".equals(infoMessageMatcher.group(1)))
			{
				String[] kumulPar = infoMessageMatcher.group(2).split("\\|");
				// Field order is integer, long, long, string, passed as [0], [3], [1], [2]. Fewer
				// than four fields are ignored silently, and a non-numeric field is only logged.
				if (kumulPar.length >= 4)
				{
					try
					{
						GlobalDAO.updateKumulacja(getApplicationContext(),
								Integer.valueOf(kumulPar[0]),
								kumulPar[3],
								Long.valueOf(kumulPar[1]),
								Long.valueOf(kumulPar[2]));
					}
					catch (NumberFormatException ex)
					{
						Log.w(TAG, ex.getLocalizedMessage());
					}
				}
			}

			// Any matched message, including an unknown command, continues with just its trailing
			// text. If that text is empty, nothing is saved or shown.
			dataMsg = infoMessageMatcher.group(3);
		}

		if (!TextUtils.isEmpty(dataMsg))
		{
			// A missing or non-numeric id stays 0, which skips the duplicate lookup, so such
			// messages are always shown.
			int lexternalId = 0;
			try
			{
				if (externalId != null)
					lexternalId = Integer.parseInt(externalId);
			}
			catch (NumberFormatException ex) {}

			if (lexternalId == 0 || GlobalDAO.getKomunikatByExternalId(getContentResolver(), lexternalId) == null)
			{
				// The raw id string is saved, or null when it is empty.
				CommonUtilities.saveNotification(getApplicationContext(), subject, dataMsg, !TextUtils.isEmpty(externalId) ? externalId : null);
				CommonUtilities.showNotification(getApplicationContext(), subject, dataMsg, link, lexternalId, true, true, null);
			}
		}

		// An empty or "0" id is never reported, and reporting while offline is skipped rather than
		// queued.
		if (!TextUtils.isEmpty(externalId) && !"0".equals(externalId) && checkConnectivity)
		{
			ServerUtilities su = new ServerUtilities();
			su.updateStoredMessageStatus(getApplicationContext(), externalId, "1", null);
		}
	}

	/**
	 * Called when the FCM registration token is updated.
	 */
	@Override
	@SuppressLint("LogConditional")
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.i(TAG, "Refreshed token");

		CommonUtilities.registerToken(getApplicationContext(), token);
	}

}
