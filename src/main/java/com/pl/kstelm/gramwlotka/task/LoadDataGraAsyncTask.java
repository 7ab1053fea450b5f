/*
 * Refreshes the local game catalogue from a server in the background. It first makes sure a device
 * uuid is stored and stops early if the app is blocked or too old. It then sends the locally
 * stored game ids with their settings versions, writes every returned game and its extra draw
 * schedules through the content provider, saves jackpot data and the tester flag. Progress goes to
 * a MaterialDialog shown over the activity. On success the same dialog is handed to
 * LoadDataWynikAsyncTask; otherwise it is dismissed. hasNewVersion is set on the worker thread and
 * read in onPostExecute.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalSettings;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress values are strings: the first is a percentage, the optional second replaces the dialog
 * text.
 */
public class LoadDataGraAsyncTask extends AsyncTask<String, String, Boolean> {

	public static final String	TAG	= LoadDataGraAsyncTask.class.getSimpleName();

	/**
	 * Application context taken from the activity in the constructor; doInBackground uses it at
	 * once, so the task needs a non-null activity reference.
	 */
	@SuppressLint("StaticFieldLeak")
	public Context				context;
	/**
	 * Weak so the task does not keep the activity alive; every UI step checks that it still
	 * resolves.
	 */
	public final WeakReference<ActivityMain> activityRef;

	/**
	 * Shared with the next task in the chain on success; set to null once dismissed.
	 */
	public MaterialDialog		dialog;

	/** informacja o tym, czy jest nowa wersja aplikacji */
	public boolean				hasNewVersion;

	/**
	 * activity.get() is called here, so the referenced activity must still exist when the task is
	 * built.
	 */
	public LoadDataGraAsyncTask(final WeakReference<ActivityMain> activity, final MaterialDialog dialog) {
		this.activityRef = activity;
		if (activity != null) {
			this.context = activity.get().getApplicationContext();
		}
		this.dialog = dialog;
		hasNewVersion = false;
	}

	@Override
	public Boolean doInBackground(final String... params) {
		// Resets the dialog to 0% and sets its title text before any network work.
		publishProgress("0", context.getString(R.string.title_update_all));

		Boolean ret = false;

		// ładowanie ustawień aplikacji
		ServerUtilities serverUtilities = new ServerUtilities();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// The uuid is fetched only when none is saved. An empty result is not stored, so the
			// next run tries again.
			String uuid = prefs.getString("internal.settings.uuid", "");
			if ("".equals(uuid)) {
				uuid = serverUtilities.fetchUuid(context, prefs);
				if (!TextUtils.isEmpty(uuid)) {
					prefs.edit().putString("internal.settings.uuid", uuid).apply();
				}
			}
			// zablokowana aplikacja

			if (new GlobalSettings(context).isAppBlocked(prefs)) {
				// Returning false makes onPostExecute dismiss the dialog instead of chaining the
				// next task.
				CommonUtilities.showMessage(context, context.getString(R.string.title_block_app_alert));
				return ret;
			}
			// wymagana aktualizacja
			if (!new GlobalSettings(context).checkMinAppVersion(prefs)) {
				return ret;
			}
		}

		// ładowanie gier

		ContentResolver contentResolver = context.getContentResolver();
		// Produces "id,version;" pairs ordered by id, e.g. "1,3;2,5;", or an empty string when no
		// games are stored yet.
		final StringBuilder sb = collectSettingsVersions(contentResolver);

		String response = serverUtilities.fetchGames(context, sb.toString());
		if (!TextUtils.isEmpty(response)) {

			int progress = 0;
			try {
				JSONObject responseJSON = new JSONObject(response);
				// sprawdza, czy jest OK
				final String result = responseJSON.getString("result");
				// jesli wszystko w porządku
				if (CommonVariables.okStatusName.equals(result)) {

					int app_ver_new = CommonUtilities.getAppVersionCode(context);
					// Falls back to the installed version code when the response has no
					// app_ver_new, so a missing field never flags an update.
					app_ver_new = responseJSON.optInt("app_ver_new", app_ver_new);
					// wczytuje informacje o najnowszej wersji
					if (prefs != null) {
						// przy braku zapisanej wersji zapisuje obecna wersje aplikacji
						if (!prefs.contains("internal.settings.app_ver_new")) {
							if (prefs.edit().putInt("internal.settings.app_ver_new", CommonUtilities.getAppVersionCode(context)).commit()) {
								Log.d(TAG, "Zaktualizowałem informację o wersji w sklepie Google Play.");
							}
						}
						// The notice fires once per new server version. Stored 40, installed 40,
						// server 42: the values differ and 42 > 40, so the flag is set and 42 is
						// saved. On the next run stored equals server, and the flag stays false. A
						// lower server version sets false and saves nothing.
						if (prefs.getInt("internal.settings.app_ver_new", app_ver_new) != app_ver_new) {
							hasNewVersion = app_ver_new > CommonUtilities.getAppVersionCode(context);
							if (hasNewVersion) {
								prefs.edit().putInt("internal.settings.app_ver_new", app_ver_new).apply();
							}
						}
					}

					// A missing "gra" array throws to the outer catch, so the method returns
					// false.
					JSONArray gra = responseJSON.getJSONArray("gra");
					final int len = gra.length();
					int iProgress = 0;
					JSONObject game;
					ContentValues values;
					int currentProgress = 0;
					// Only IllegalArgumentException is caught per game, e.g. from bad Base64 in
					// logo, and that game is skipped. A JSONException from a required field ends
					// the whole loop through the outer catch. Games already inserted stay.
					for (iProgress = 0; iProgress < len; iProgress++) {
						try {
							game = gra.getJSONObject(iProgress);
							values = new ContentValues();
							values.put("_id", Integer.valueOf(game.getInt("id")));
							values.put("nazwa", game.getString("nazwa"));
							values.put("wartosc_od", Integer.valueOf(game.getInt("wartosc_od")));
							values.put("wartosc_do", Integer.valueOf(game.getInt("wartosc_do")));

							// wartosci specjalne (opcjonalne)
							try {
								// The special range is optional; a missing or non-numeric value is
								// stored as NULL.
								values.put("wartosc_special_od", Integer.valueOf(game.getInt("wartosc_special_od")));
							} catch (JSONException je) {
								values.putNull("wartosc_special_od");
							}
							try {
								values.put("wartosc_special_do", Integer.valueOf(game.getInt("wartosc_special_do")));
							} catch (JSONException je) {
								values.putNull("wartosc_special_do");
							}

							// matryca
							values.put("matryca", game.getString("matryca"));
							// matryca do specjalnego losowania (jesli istnieje)
							if (TextUtils.isEmpty(game.getString("matryca_special")) || "null".equalsIgnoreCase(game.getString("matryca_special"))) {
								values.putNull("matryca_special");
							} else {
								values.put("matryca_special", game.getString("matryca_special"));
							}
							values.put("ilosc_typow", Integer.valueOf(game.getInt("ilosc_typow")));
							values.put("ilosc_typow_min", Integer.valueOf(game.getInt("ilosc_typow_min")));
							values.put("ilosc_typow_max", Integer.valueOf(game.getInt("ilosc_typow_max")));
							values.put("ilosc_typow_special", Integer.valueOf(game.getInt("ilosc_typow_special")));
							values.put("ilosc_losowan_lista", game.getString("ilosc_losowan_lista"));
							// jaki system
							values.put("system", Integer.valueOf(game.getInt("system")));
							values.put("jakie_dni", game.getString("jakie_dni"));
							values.put("godzina_losowania", game.getString("godzina_losowania"));
							values.put("czy_plus", Integer.valueOf(game.getInt("czy_plus")));
							// stawki (jesli istnieja)
							if (TextUtils.isEmpty(game.getString("stawka_lista")) || "null".equalsIgnoreCase(game.getString("stawka_lista"))) {
								values.putNull("stawka_lista");
							} else {
								values.put("stawka_lista", game.getString("stawka_lista"));
							}

							// PLUS
							values.put("min_wygrana_ilosc_skreslen", game.getString("min_wygrana_ilosc_skreslen"));
							if (TextUtils.isEmpty(game.getString("min_wygrana_ilosc_skreslen_plus")) || "null".equalsIgnoreCase(game.getString("min_wygrana_ilosc_skreslen_plus"))) {
								values.putNull("min_wygrana_ilosc_skreslen_plus");
							} else {
								values.put("min_wygrana_ilosc_skreslen_plus", game.getString("min_wygrana_ilosc_skreslen_plus"));
							}
							if (TextUtils.isEmpty(game.getString("min_wygrana_ilosc_skreslen_all")) || "null".equalsIgnoreCase(game.getString("min_wygrana_ilosc_skreslen_all"))) {
								values.putNull("min_wygrana_ilosc_skreslen_all");
							} else {
								values.put("min_wygrana_ilosc_skreslen_all", game.getString("min_wygrana_ilosc_skreslen_all"));
							}

							// dane ogolne
							values.put("logo", Base64.decode(game.getString("logo"), android.util.Base64.DEFAULT));
							values.put("mozna_ocr", Integer.valueOf(game.getInt("mozna_ocr")));
							// wersja ustawien:
							values.put("wersja_ustawien", Integer.valueOf(game.getInt("wersja_ustawien")));
							// Unlike the similar checks above, this comparison with "null" is
							// case-sensitive.
							if (TextUtils.isEmpty(game.getString("video_id")) || "null".equals(game.getString("video_id"))) {
								values.putNull("video_id");
							} else {
								values.put("video_id", game.getString("video_id"));
							}
							// kalkulator
							values.put("kalkulator", Integer.valueOf(game.getInt("kalkulator")));

							// cena kuponu
							values.put("kupon_cena", Integer.valueOf(game.getInt("kupon_cena")));
							// cena kuponu plus
							values.put("kupon_cena_plus", game.getInt("kupon_cena_plus"));
							values.put("ilosc_liczb_losowanych", game.getInt("ilosc_liczb_losowanych"));
							values.put("min_ilosc_zakladow", game.getInt("min_ilosc_zakladow"));

							// opis wygranych
							values.put("wygrane_opis", game.getString("wygrane_opis"));

							// Daty losowan (w sekundach)
							// pierwsze losowanie
							long tmp = game.getLong("pierwsze_losowanie");
							// Zero means no date and is stored as NULL. Otherwise seconds go to
							// milliseconds, through convertToLocalTime, back to whole seconds, and
							// are stored as milliseconds. With an offset of 3600000 ms, 1000 s
							// becomes 4600000 ms, then 4600, then 4600000.
							if (tmp != 0) {
								tmp = CommonUtilities.convertToLocalTime(1000L * tmp) / 1000L;
								values.put("pierwsze_losowanie", Long.valueOf(new Date(tmp).getTime() * 1000L));
							} else {
								values.putNull("pierwsze_losowanie");
							}
							// ostatnie losowanie
							tmp = game.getLong("ostatnie_losowanie");
							if (tmp != 0) {
								tmp = CommonUtilities.convertToLocalTime(1000L * tmp) / 1000L;
								values.put("ostatnie_losowanie", Long.valueOf(new Date(tmp).getTime() * 1000L));
							} else {
								values.putNull("ostatnie_losowanie");
							}

							// The server id becomes _id of the row.
							contentResolver.insert(MyContentProvider.gameUri, values);

							// INSERT ALL DAY AND HOURS
							contentResolver.delete(MyContentProvider.gameVersionUri, "gra_id = ?", new String[] { game.getString("id") });
							if (game.has("dodatkowe")) {
								JSONArray dodatkowe = null;
								// Skipping an explicit JSON null avoids a JSONException from
								// getJSONArray.
								if (!game.isNull("dodatkowe")) {
									dodatkowe = game.getJSONArray("dodatkowe");
									if (dodatkowe != null) {
										final int dodatkoweSize = dodatkowe.length();
										JSONObject tmpGry;
										for (int dodatkoweIterator = 0; dodatkoweIterator < dodatkoweSize; dodatkoweIterator++) {
											// A malformed schedule entry is skipped and the
											// remaining entries are still inserted.
											try {
												tmpGry = dodatkowe.getJSONObject(dodatkoweIterator);
												values = new ContentValues();
												values.put("_id", tmpGry.getInt("id"));
												values.put("gra_id", game.getInt("id"));
												values.put("jakie_dni", tmpGry.getString("jakie_dni"));
												values.put("godzina_losowania", tmpGry.getString("godzina_losowania"));
												values.put("kupon_cena", Integer.valueOf(tmpGry.getInt("kupon_cena")));
												values.put("kupon_cena_plus", Integer.valueOf(tmpGry.getInt("kupon_cena_plus")));
												// data zmiany
												tmp = tmpGry.getLong("data_zmiany");
												// Same conversion as the draw dates, but with no
												// zero case.
												tmp = CommonUtilities.convertToLocalTime(1000L * tmp) / 1000L;
												values.put("data_zmiany", Long.valueOf(new Date(tmp).getTime() * 1000L));

												contentResolver.insert(MyContentProvider.gameVersionUri, values);

											} catch (JSONException | IllegalArgumentException jsone) {
												jsone.printStackTrace();
											}
										}
									}
								}
							}
							// The old percentage is compared with the newly assigned one, so
							// progress is published only when the integer percent changes. With 3
							// games it gives 33, 66 and 100. With 300 games the first gives 0 and
							// is not sent.
							if (currentProgress != (currentProgress = ((100 * (iProgress + 1)) / len))) {
								progress = currentProgress;
								publishProgress(progress + "");
							}
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						}
					}
					// ZAPISZ KUMULACJE
					ret = parseKumulacja(responseJSON);
					if (!ret) {
						return ret;
					}

					// zapisuje informacje, czy jestem testerem
					Log.d(TAG, "Przed wczytaniem danych na temat Testera...");
					if (prefs != null) {
						boolean tester = serverUtilities.checkTester(context);
						saveTesterFlag(prefs, tester);
					}

				} else {
					// Error branch. msgId defaults to 0, and a message is shown only if it maps to
					// non-empty text.
					final int msgId = responseJSON.optInt("msgId", 0);
					final String msg = CommonUtilities.getServerErrorMessage(context, msgId);
					if (!TextUtils.isEmpty(msg)) {
						CommonUtilities.showMessage(context, msg);
					}
					// jesli wymuszam wersje lub zablokowanie to zapisuje
					if (prefs != null) {
						// A value of 0 or a missing field leaves the saved minimum version
						// unchanged. Both settings are stored as strings.
						final int appVersionMin = responseJSON.optInt("app_version_min", 0);
						if (appVersionMin != 0) {
							prefs.edit().putString("internal.settings.app_version_min", appVersionMin + "").apply();
						}
						if (responseJSON.optInt("app_blocked", 0) != 0) {
							prefs.edit().putString("internal.settings.app_blocked", "1").apply();
						}
					}
					Log.e(TAG, "Brak dostepu do listy gier!");
				}
			} catch (JSONException je) {
				// The result is still false here, so the dialog is dismissed.
				je.printStackTrace();
				Log.e(TAG, "Couldn't successfully parse the JSON response!");
			}
		} else {
			Log.e(TAG, "Brak odowiedzi z informacja o grach!");
		}

		return ret;
	}

	@Override
	public void onProgressUpdate(final String... progress) {
		super.onProgressUpdate(progress);
		// The reference may already be cleared, and a finishing activity must not show the dialog.
		ActivityMain activity = activityRef != null ? activityRef.get() : null;
		if (dialog != null && activity != null && !activity.isFinishing()) {
			try {
				// Values above 100 are capped. A non-numeric value is only logged, and the text
				// and show steps still run.
				int currentProgress = Integer.valueOf(progress[0]);
				if (currentProgress >= 100) {
					currentProgress = 100;
				}
				dialog.setProgress(currentProgress);
			} catch (NumberFormatException nfe) {
				Log.w(TAG, nfe.getLocalizedMessage());
			}
			if (progress.length > 1 && !TextUtils.isEmpty(progress[1])) {
				dialog.setContent(progress[1]);
			}
			// Shown only while the activity window has focus, so the dialog is not raised over
			// another window.
			if (activity.hasWindowFocus()) {
				dialog.show();
			}
		}
	}

	@Override
	public void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		// On success the dialog stays open and passes to the next loading task.
		if (result) {
			new LoadDataWynikAsyncTask(context, activityRef, dialog).execute();
		} else if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException iae) {
			}
			dialog = null;
		}
		// Checked apart from the result, so the notice also appears when jackpot parsing fails
		// after the version was read.
		if (hasNewVersion) {
			CommonUtilities.showMessage(context, context.getString(R.string.title_new_version));
		}
	}

	@NonNull
	public final StringBuilder collectSettingsVersions(ContentResolver contentResolver) {
		final StringBuilder sb = new StringBuilder();
		Cursor cursor = contentResolver.query(MyContentProvider.gameUri, new String[] { "_id", "wersja_ustawien" }, null, null, "_id");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						sb.append(cursor.getInt(cursor.getColumnIndex("_id"))).append(",").append(cursor.getInt(cursor.getColumnIndex("wersja_ustawien"))).append(";");
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return sb;
	}

	/**
	 * Writes only when the server flag differs from the stored one. False removes the key, which
	 * reads back as 0 through the default.
	 */
	public final void saveTesterFlag(final SharedPreferences prefs, final boolean tester) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Czy tester? " + (tester ? "TAK" : "NIE"));
		}
		boolean testerPrefs = prefs.getInt("internal.settings.usr_tester", 0) == 1;
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "tester = " + (tester ? "true" : "false") + ", testerPrefs = " + (testerPrefs ? "true" : "false"));
		}
		if (tester != testerPrefs) {
			Log.d(TAG, "Zapisuje powyzsza informacje...");
			if (tester) {
				prefs.edit().putInt("internal.settings.usr_tester", 1).apply();
			} else {
				prefs.edit().remove("internal.settings.usr_tester").apply();
			}
		}
	}

	/**
	 * True whenever the "kumulacja" array exists, even if it is empty or every entry fails and is
	 * skipped. False only when the array is missing or unreadable.
	 */
	public final boolean parseKumulacja(final JSONObject jSONObj) {
		boolean result = false;
		try {
			JSONArray data = jSONObj.getJSONArray("kumulacja");
			final int len = data.length();
			JSONObject obj;
			for (int i = 0; i < len; i++) {
				try {
					obj = data.getJSONObject(i);
					GlobalDAO.updateKumulacja(context, obj.getInt("gra_id"), obj.getString("nazwa"), obj.getLong("kwota"), obj.getLong("termin_do"));
				} catch (JSONException | IllegalArgumentException je) {
					je.printStackTrace();
				}
			}
			result = true;
		} catch (JSONException je) {
			je.printStackTrace();
			Log.e(TAG, "Couldn't successfully parse the JSON response with 'kumulacja' Object!");
		}
		return result;
	}
}
