/*
 * Runs an on-device Tesseract OCR pass over a scanned coupon bitmap and routes the outcome to the
 * user. onPreExecute creates the engine when none exists, doInBackground clears old scan files in
 * dataPath and hands the first bitmap, the engine and the shared extras bundle to
 * workflow.readKuponFromBitmap, and onPostExecute reads "kupon", "zaklady" and "gra" back from
 * that same bundle. After the engine is released and the progress dialog closed, a duplicate
 * result asks whether to save anyway, OK opens the coupon, and FAILED shows an error dialog that
 * can offer to send the scan files.
 */
package com.pl.kstelm.gramwlotka.task;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.ErrorMessage;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OcrMainAsyncTask extends OcrBaseAsyncTask {

	public static final String logTag = "OcrMainAsyncTask";

	/**
	 * Set in onPreExecute and ended and cleared in onPostExecute, so one engine lives for one run;
	 * null in doInBackground means initialisation failed.
	 */
	@Nullable public TessBaseAPI tessApi;
	public final String dataPath;
	public final String language;

	@RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	public OcrMainAsyncTask(@Nullable WeakReference<ActivityMain> weakActivity, @NonNull WorkflowProcess workflow, String datapath, String language, MaterialDialog dialog, Bundle extras) {
		super(weakActivity, workflow, dialog, extras);
		dataPath = datapath;
		this.language = language;
	}

	/**
	 * Returns the result of init; the overlap variable is set only on a successful init, and the
	 * caller ends and discards the engine on failure.
	 */
	public final boolean initTessApi() {
		tessApi = new TessBaseAPI();
		tessApi.setDebug(true);

		boolean success = tessApi.init(dataPath, language, 0);
		if (success) {
			tessApi.setVariable("textord_overlap_x", "0.1");
		}

		return success;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		// A failed init leaves tessApi null, which doInBackground turns into FAILED with the
		// unknown-OCR text instead of running the scan.
		if (tessApi == null) {
			if (!initTessApi()) {
				tessApi.end();
				tessApi = null;
			}
		}
	}

	@Override
	public ErrorMessage doInBackground(Bitmap... scanBitmaps) {
		if (tessApi == null) {
			Log.e(logTag, "Brak obiektu TessBaseAPI()");

			return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, appContext != null ? appContext.getString(R.string.error_ocr_unknown) : "Błąd!");
		}

		if (analytics != null) {
			logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "ocr", "start_ocr", "start");
		}

		// Start of the scan; onPostExecute subtracts it from the current time to log the duration
		// in milliseconds.
		timestamp = System.currentTimeMillis();

		try {
			// Old scan files under dataPath are removed first. A SecurityException here or in
			// readKuponFromBitmap becomes FAILED with the security text, and onPostExecute matches that
			// text.
			CommonUtilities.deleteOcrFiles(activityRef != null ? activityRef.get() : null, dataPath);

			// Only scanBitmaps[0] is read, so the task must be executed with at least one bitmap.
			return workflow.readKuponFromBitmap(tessApi, scanBitmaps[0], extras);
		} catch (SecurityException se) {
			Log.e(logTag, "doInBackground: " + se.getLocalizedMessage());

			return new ErrorMessage(ErrorMessage.RESULT_TYPE.FAILED, appContext != null ? appContext.getString(R.string.error_security) : "Błąd!");
		}
	}

	@Override
	public void onPostExecute(@NonNull ErrorMessage errorMsg) {
		super.onPostExecute(errorMsg);

		ActivityMain activity = activityRef != null ? activityRef.get() : null;

		if (analytics != null) {
			// Logged for every outcome; a start at 1000 and an end at 3500 logs the value "2500".
			logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "ocr_time", "czas skanowania", "" + (System.currentTimeMillis() - timestamp));
			if (ErrorMessage.RESULT_TYPE.FAILED.equals(errorMsg.resultType)) {
				logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "ocr", "end_ocr", "failed");
			}
		}

		// The native engine is ended on every outcome, before any branch can return.
		if (tessApi != null) {
			tessApi.end();
			tessApi = null;
		}

		if (dialog != null) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached, as after the activity is gone; that case is swallowed.
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}// ignorowane
		}

		// Duplicate coupon: scan files are cleared first, and the choice dialog appears only when
		// the bundle holds both the coupon and its bets and a context exists; otherwise nothing
		// further is shown.
		if (ErrorMessage.RESULT_TYPE.ZDUBLOWANY_KUPON.equals(errorMsg.resultType)) {
			try {
				CommonUtilities.deleteOcrFiles(activity, dataPath);
			} catch (SecurityException se) {
				Log.e(logTag, "onPostExecute: " + se.getLocalizedMessage());
			}

			final Kupon kupon = extras.getParcelable("kupon");
			final ArrayList<KuponZaklad> zaklady = extras.getParcelableArrayList("zaklady");

			if (kupon != null && zaklady != null && appContext != null) {
				workflow.showTwoButtonDialog(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Saves every bet, then updates the coupon. "zaklady" is removed before
						// extras go to showKuponZaklady, so the bets are not passed on again.
						final ContentResolver cr = appContext.getContentResolver();

						for (KuponZaklad kz : zaklady) {
							workflow.saveZakladRecord(cr, kz, false);
						}

						// Runs after the loop, so the recalculation works with every bet already
						// saved.
						GlobalDAO.recalculateKupon(cr, kupon);

						extras.remove("zaklady");

						if (kupon.gameDate != null && kupon.gameDateTo != null) {
							// Results are refreshed only when both dates are known; gameId and
							// gameCount are widened to long to fit the task's Long arguments.
							new UpdateWynikiAsyncTask(activityRef).execute((long) kupon.gameId, kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
						}

						showInfoDialog();

						workflow.showKuponZaklady(kupon.couponId, extras);
					}
				}, new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Rescan of the same game, dropping the current extras.
						workflow.restartScan(extras.getParcelable("gra"));
					}
				});
			}
		} else if (ErrorMessage.RESULT_TYPE.OK.equals(errorMsg.resultType)) {
			// Same path as a confirmed duplicate minus the saving step; without a coupon in the
			// bundle nothing is shown.
			try {
				CommonUtilities.deleteOcrFiles(activity, dataPath);
			} catch (SecurityException se) {
				Log.e(logTag, "onPostExecute: " + se.getLocalizedMessage());
			}

			final Kupon kupon = extras.getParcelable("kupon");
			if (kupon != null) {
				if (kupon.gameDate != null && kupon.gameDateTo != null) {
					new UpdateWynikiAsyncTask(activityRef).execute((long) kupon.gameId, kupon.gameDate.getTime(), kupon.gameDateTo.getTime(), (long) kupon.gameCount);
				}

				showInfoDialog();

				workflow.showKuponZaklady(kupon.couponId, extras);
			}
		} else if (appContext != null &&
				   ErrorMessage.RESULT_TYPE.FAILED.equals(errorMsg.resultType)) {
			// Errors are told apart by their text: the message is compared with the
			// unsupported-version string formatted with the historic date.
			String unsupAppVerMsg = appContext.getString(R.string.common_unsupported_app_version, CommonVariables.dateFormat.format(CommonVariables.historicCalendar.getTime()));

			if (unsupAppVerMsg.equals(errorMsg.message)) {
				// No negative callback here, so the scan files stay unless the send callback
				// removes them.
				workflow.showTextDialog(errorMsg.message, new WyslijPlikSingleButtonCallback(errorMsg.message, errorMsg.kupon), null);
			} else if (appContext.getString(R.string.error_security).equals(errorMsg.message)) {
				CommonUtilities.showMessage(appContext, appContext.getString(R.string.error_security));
			} else if (ErrorMessage.RESULT_TYPE.FAILED.equals(errorMsg.resultType)) {
				// Any other failure offers to send the scan; the negative button deletes the scan
				// files instead.
				workflow.showTextDialog(errorMsg.message, new WyslijPlikSingleButtonCallback(errorMsg.message, errorMsg.kupon), new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						try {
							CommonUtilities.deleteOcrFiles(activityRef != null ? activityRef.get() : null, dataPath);
						} catch (SecurityException se) {
							Log.e(logTag, "onNegative: " + se.getLocalizedMessage());
						}
					}
				});
			} else {
				CommonUtilities.showMessage(appContext, appContext.getString(R.string.error_update));// Nie powinno nigdy wystąpić
			}
		}
	}

	/**
	 * Each non-null entry of results is stored under a 1-based key; results ("a", null, "c") give
	 * result_1=a and result_3=c, so a null keeps its number but adds no key.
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

	/**
	 * Positive action of failure dialogs: carries the error text and coupon so they can be sent
	 * along with the scan files.
	 */
	private class WyslijPlikSingleButtonCallback implements MaterialDialog.SingleButtonCallback {

		public String message;
		public Kupon kupon;

		private WyslijPlikSingleButtonCallback(String message, Kupon kupon) {
			this.message = message;
			this.kupon = kupon;
		}

		@Override
		public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
			final ActivityMain activity= activityRef != null ? activityRef.get() : null;

			// The send prompt needs a live activity. Scanning of the same game restarts
			// whether or not it is shown.
			if (activity != null && !activity.isFinishing()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				// Defaults to true, so the send prompt shows unless the user turned it off;
				// without a connection the files are deleted straight away.
				boolean pytajOWysylkę=  prefs.getBoolean("prefs.list.pytaj_send_ocr", true);

				if (pytajOWysylkę && NetworkUtil.isConnected(appContext)) {
					final Gra gra = extras.getParcelable("gra");

					new MaterialDialog.Builder(activity)
							.title(R.string.scan_save1)
							.content(R.string.scan_save2)
							.positiveText(R.string.opt_explain)
							.negativeText(R.string.opt_skip)
							.cancelable(true)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									AsyncTask<Void, String, Boolean> sendOcrTask;
									try {
										// Builds a non-cancelable progress dialog for the upload;
										// the game name falls back to an empty string when the
										// bundle has no game.
										sendOcrTask = new SendOcrFileAsyncTask(appContext, new MaterialDialog.Builder(activityRef.get())
												.title(R.string.scan_save3)
												.content(R.string.scan_save3)
												.cancelable(false)
												.progress(true, 0)
												.build(),
												activityRef, gra != null ? gra.name : "", dataPath, message, kupon);
										sendOcrTask.execute();
									} catch (SecurityException se) {
										Log.e(logTag, "onPositive: " + se.getLocalizedMessage());

										if (appContext != null) {
											CommonUtilities.showMessage(appContext, appContext.getString(R.string.error_security));
										}
									}
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									try {
										// Skipping the send removes the scan files from dataPath.
										CommonUtilities.deleteOcrFiles(activityRef.get(), dataPath);
									} catch (SecurityException se) {
										Log.e(logTag, "onNegative: " + se.getLocalizedMessage());
									}
								}
							})
							.show();

				} else {
					try {
						CommonUtilities.deleteOcrFiles(activity, dataPath);
					} catch (SecurityException se) {
						Log.e(logTag, "onPostExecute: " + se.getLocalizedMessage());
					}
				}
			}

			workflow.restartScan(extras.getParcelable("gra"));
		}
	}
}
