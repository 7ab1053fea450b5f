/*
 * Uploads a saved scan image to a remote OCR service and turns the JSON reply into a coupon and
 * its bets. doInBackground posts the file through uploadScanFile, builds a Kupon and one
 * KuponZaklad per entry of the reply's "z" object, and passes them to workflow.handleOcrResult;
 * any other outcome becomes FAILED with the remote-scan text or a server message. onPostExecute
 * logs the elapsed time from scanStartTime and closes the progress dialog, then, only while the
 * activity is alive, either clears the scan directory and opens the coupon or shows the error and
 * restarts scanning a second later.
 */
package com.pl.kstelm.gramwlotka.task;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.ErrorMessage;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.MultipartUtility;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrRemoteAsyncTask extends OcrBaseAsyncTask {

	public static final String logTag = "OcrRemoteAsyncTask";

	public long scanStartTime;
	public final String filePath;

	public OcrRemoteAsyncTask(@Nullable WeakReference<ActivityMain> weakActivity, @NonNull WorkflowProcess workflow, String filePath, MaterialDialog dialog, Bundle extras) {
		super(weakActivity, workflow, dialog, extras);
		this.filePath = filePath;
	}

	@Override
	public ErrorMessage doInBackground(Bitmap... scanBitmaps) {
		if (analytics != null) {
			logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "ocr_remote", "start_ocr_remote", "start");
		}

		scanStartTime = System.currentTimeMillis();

		// uploadScanFile returns "{}" without a game, which is non-empty, so the gra check below
		// is what sends that case to FAILED.
		final Gra gra = extras.getParcelable("gra");

		try {
			File scanFile = new File(filePath);
			String result = uploadScanFile(scanFile, gra);

			// An empty reply, a missing game or an IOException all end in the FAILED result at the
			// bottom.
			if (!TextUtils.isEmpty(result) && gra != null) {
				try {
					JSONObject jObject = new JSONObject(result);
					String jsonResult = jObject.getString("result");
					if (CommonVariables.okStatusName.equals(jsonResult)) {
						// Defaults: one draw, stake 1, plus 0, ss null; a missing or unparsable
						// date makes parse throw ParseException, which ends as FAILED.
						Kupon kupon = new Kupon(gra.id,
							jObject.optInt("ile_losowan", 1),
							CommonVariables.dateTimeFormat.parse(jObject.optString("data_utworzenia")),
							CommonVariables.dateTimeFormat.parse(jObject.optString("data_losowania")),
							CommonVariables.dateTimeFormat.parse(jObject.optString("data_do")),
							jObject.optInt("plus"),
							jObject.optInt("stawka", 1),
							BigDecimal.ZERO,
							jObject.optString("ss", null)
						);

						int skreslenia = jObject.optInt("skreslenia", 1);

						ArrayList<KuponZaklad> zaklady = new ArrayList<>();

						// A missing "z" object throws JSONException and yields FAILED; each key
						// gives one bet and the key itself is used only to look up its array.
						JSONObject items = jObject.getJSONObject("z");
						Iterator<String> iter = items.keys();

						while (iter.hasNext()) {
							final String key = iter.next();

							JSONArray ja = items.getJSONArray(key);
							JSONArray jaTemp;

							// The full length, leading extras included, is the last KuponZaklad
							// argument. For game 7 with [4,9,1,2,3,4,5], the main numbers are
							// "1,2,3,4,5", specialValues is "4,9" and the length is 7.
							final int numberCount = ja.length();
							// Zero means no extra number, so a leading value of 0 also yields
							// empty specialValues.
							int j1 = 0;
							int j2 = 0;

							// gry 5 i 6 mają jedną liczbę dodatkową na początku, gra 7 dwie
							if (gra.id == 6 || gra.id == 5) {
								// For games 5 and 6, [3,10,20,30] gives extra "3" and main numbers
								// "10,20,30", with length 4.
								j1 = ja.getInt(0);
								jaTemp = new JSONArray();
								for (int i = 1; i < numberCount; i++) {
									jaTemp.put(ja.get(i));
								}
							} else if (gra.id == 7) {
								j1 = ja.getInt(0);
								j2 = ja.getInt(1);
								jaTemp = new JSONArray();
								for (int i = 2; i < numberCount; i++) {
									jaTemp.put(ja.get(i));
								}
							} else {
								jaTemp = ja;
							}

							String specialValues = "";
							if (j1 != 0) {
								specialValues = specialValues + j1    + (j2 != 0 ? ("," + j2) : "");
							}

							// Both ids are 0; the plus flag is true only when plusOption is
							// exactly 1.
							zaklady.add(new KuponZaklad(0l,
								0l,
								joinIntArray(jaTemp),
								specialValues,
								kupon.plusOption == 1,
								kupon.stakeOption,
								numberCount));
						}

						workflow.handleOcrResult(gra, kupon, zaklady, skreslenia, extras);

						// Even on success the message comes from the server's msgId, defaulting to
						// 0.
						return new ErrorMessage(ErrorMessage.RESULT_TYPE.OK, CommonUtilities.getServerErrorMessage(appContext, jObject.optInt("msgId", 0)));
					} else {
						return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, CommonUtilities.getServerErrorMessage(appContext, jObject.optInt("msgId", 0)));
					}
				} catch (JSONException | ParseException e) {
					CommonUtilities.logException(e, logTag);

					return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, appContext != null ? appContext.getString(R.string.error_scan_remote) : "Błąd");
				}
			}
		} catch (IOException e) {
			Log.e(logTag, "doInBackground: " + e.getLocalizedMessage());
		}

		return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, appContext != null ? appContext.getString(R.string.error_scan_remote) : "Błąd");
	}

	@Override
	public void onPostExecute(@NonNull ErrorMessage errorMsg) {
		super.onPostExecute(errorMsg);

		ActivityMain activity= activityRef != null ? activityRef.get() : null;

		if (analytics != null) {
			logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "ocr_remote_time", "czas skanowania (zdalne)", "" + (System.currentTimeMillis() - scanStartTime));
		}

		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}// ignorowane
		}

		if (activity != null && !activity.isFinishing()) {
			if (ErrorMessage.RESULT_TYPE.OK.equals(errorMsg.resultType)) {
				try {
					File f = new File(filePath);
					// Clears the directory holding the uploaded file, not the file alone.
					CommonUtilities.deleteOcrFiles(activity, f.getParent());
				} catch (SecurityException se) {
					Log.e(logTag, "onPostExecute: " + se.getLocalizedMessage());
				}

				final Kupon kupon = extras.getParcelable("kupon");
				if (kupon != null && kupon.gameDate != null && kupon.gameDateTo != null) {
					new UpdateWynikiAsyncTask(activityRef).execute((long) kupon.gameId, kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
				}

				showInfoDialog();

				if (kupon != null) {
					workflow.showKuponZaklady(kupon.couponId, extras);
				} else {
					// With no coupon in the bundle the scan flow is closed instead of opening a
					// coupon view.
					workflow.finishScan();
				}
			} else {
				CommonUtilities.showMessage(activity, errorMsg.message);

				final ActivityMain activityZaczep= activity;
				// The Handler binds to the looper of the thread running onPostExecute; the
				// activity is checked again after the one-second delay, when it may be finishing.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!activityZaczep.isFinishing()) {
							workflow.restartScan(extras.getParcelable("gra"));
						}
					}
				}, 1000l);
			}
		}
	}

	/**
	 * Returns "{}" without a context, game or preferences. A stored uuid is sent in place of the
	 * account; app_ver is 0 without a package manager, and the file part is added only for an
	 * existing regular file.
	 */
	public final String uploadScanFile(File file, Gra gra) throws IOException {
		String charset = "UTF-8";
		String url = "https://secure.scanner-app.example/ocr_image.php";

		SharedPreferences prefs;
		String uuid= "";
		if (appContext != null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			if (gra == null || prefs == null) {
				return "{}";
			}
		} else {
			return "{}";
		}

		MultipartUtility multipart = new MultipartUtility(url, charset, appContext);

		if (prefs.contains("internal.settings.uuid")) {
			uuid= prefs.getString("internal.settings.uuid", "");
			multipart.addFormField("uuid", uuid);
		} else {
			try {
				multipart.addFormField("account", CommonUtilities.getPrimaryGoogleAccount(appContext));
			} catch (SecurityException se) {
				Log.e(logTag, se.getLocalizedMessage());
			}
		}

		multipart.addFormField("dev_id", CommonUtilities.getOrCreateDeviceId(appContext, prefs));
		int appVersion = 0;
		if (appContext.getPackageManager() != null) {
			appVersion = CommonUtilities.getAppVersionCode(appContext);
			// The sent version is also stored in preferences.
			prefs.edit().putString("internal.settings.app_version", "" + appVersion).apply();
		}
		multipart.addFormField("app_ver", "" + appVersion);
		multipart.addFormField("gra", gra.id + "");

		if (file.exists() && file.isFile()) {
			try {
				multipart.addFilePart("scan_file", file);
			} catch (SecurityException se) {
				Log.e(logTag, "sendFilesToServer: " + se.getLocalizedMessage());
			}
		}

		// The response pieces are joined with no separator into one JSON string.
		return TextUtils.join("", multipart.finish());
	}

	/**
	 * optInt turns non-numeric entries into 0, so [1,"x",3] gives "1,0,3"; a null or empty array
	 * gives "".
	 */
	public final String joinIntArray(@Nullable JSONArray array) {
		StringBuilder sb= new StringBuilder("");

		if (array != null) {
			for (int i = 0, n = array.length(); i < n; i++) {
				if (i > 0) {
					sb.append(",");
				}

				sb.append(array.optInt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Non-null extra results go under 1-based keys, so ("a", null) gives only result_1=a.
	 */
	public final void logAnalyticsEvent(String event, String itemCategory, String itemName, String value, String... results) {
		if (analytics != null) {
			Bundle analyticsBundle = new Bundle();
			analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
			analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
			analyticsBundle.putString(FirebaseAnalytics.Param.VALUE, value);

			if (results != null) {
				for (int i = 1, n = results.length; i <= n; i++) {
					if (results[i - 1] != null) {
						analyticsBundle.putString("result_" + i, results[i - 1]);
					}
				}
			}

			analytics.logEvent(event, analyticsBundle);
		}
	}

}
