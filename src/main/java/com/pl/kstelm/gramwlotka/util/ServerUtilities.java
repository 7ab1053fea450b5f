/*
 * Sends JSON POST requests to a remote HTTPS service for the app: device registration, result and
 * statistics downloads, message and purchase status updates, coupon submission and suggestions.
 * Most public calls start from buildRequestParams, which gathers OS, device and app identifiers
 * plus either a stored uuid or the account name, then add their own fields and pass the map to
 * postJson (raw body) or requestJson (parsed JSONObject). postJson turns the map into a flat JSON
 * object and trusts a certificate bundled as a raw resource when it can be loaded. It returns the
 * body of a 200 response as one string. Failures mostly become an empty string or a JSONObject
 * whose "result" holds the failed status, so callers test that field instead of catching
 * exceptions. Shared state lives in the default SharedPreferences under "internal.settings." keys,
 * which registration, account change and sync write and later requests read back.
 */
package com.pl.kstelm.gramwlotka.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.object.WynikZaklad;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {
    /**
     * Tag for every log line here and for the Log.isLoggable checks that guard the more verbose
     * messages.
     */
    public static final String TAG = "ServerUtilities";

    /**
     * Shared generator used only to jitter the first retry delay in registerDevice.
     */
    public static final Random random = new Random();

    /**
     * Asks for results newer than lastSync and returns the raw body. A zero lastSync is sent as an
     * empty "id", any other value as its decimal text, e.g. 1523 becomes "1523". Any failure
     * returns "", which syncResults treats as nothing to process.
     */
    public String fetchResults(Context context, long lastSync) {
        Map<String, String> params = buildRequestParams(context);
        String last_sync = lastSync == 0 ? "" : (lastSync + "");
        params.put("id", last_sync);
        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/get_wyniki.php", params);
            return jsonData;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Requests the result for one coupon id. Each optional argument is added only when non-null,
     * and included_iids travels under the key "data_do". Unlike fetchResults, a failure comes back
     * as a JSON string with the failed status and the exception message, so the caller can parse
     * it like a server reply. It falls back to "" only if that object cannot be built.
     */
    public final String fetchResult(final Context context, final String kupon, final String gra_id, final String data, final String included_iids) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("id", kupon);
        if(gra_id != null) {
            params.put("gra_id", gra_id);
        }
        if(data != null) {
            params.put("data", data);
        }
        if(included_iids != null) {
            params.put("data_do", included_iids);
        }

        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/get_wynik.php", params);
            return jsonData;
        } catch (Exception e) {
            logException(e);
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", CommonVariables.failedStatusName);
                jsonObject.put("msg", e.getLocalizedMessage());
            } catch (JSONException je) {
                logException(je);
                return "";
            }
            return jsonObject.toString();
        }
    }

    /**
     * Fetches statistics for one game and sends the locally stored value of
     * internal.settings.stats_liczby_<game> as "ver", e.g. game 3 reads stats_liczby_3. Returns
     * the raw body, or "" on any failure.
     */
    public String getHotmapStats(final Context context, final int game) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("gra_id", game+"");
        params.put("ver", CommonUtilities.getStringSetting(context, "internal.settings.stats_liczby_" + game));
        try {
            return postJson(context, "https://api.lotto-service.example/stat_hotmap.php", params);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Sends a free-text message with the device name and, when a window manager is available, the
     * screen size in pixels. The result comes from requestJson, so it is never null and carries
     * the failed status on error.
     */
    public JSONObject sendSuggestion(final Context context, final String message) {
        Log.i(TAG, "sending message...");
        final Map<String, String> params = buildRequestParams(context);
        params.put("message", message);
        params.put("device", getDeviceName());
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            params.put("width", metrics.widthPixels + "");
            params.put("height", metrics.heightPixels + "");
        }

        return requestJson(context, "https://api.lotto-service.example/wyslij_sugestie.php", params);
    }

    /**
     * The four arguments are forwarded unchanged under their own keys; returns the raw body or ""
     * on failure.
     */
    public String generateShortBets(final Context context, final String ilskr, final String illi, final String ilza, final String wybr) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("ilskr", ilskr);
        params.put("illi", illi);
        params.put("ilza", ilza);
        params.put("wybr", wybr);

        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/gen_zaklady_skrocone.php", params);
            return jsonData;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Registers the push token with the server in three phases: build the parameter map, copy it
     * into preferences, then post it with up to three attempts. A successful reply must carry a
     * "uuid", which is stored and from then on replaces the account in buildRequestParams. This
     * blocks the calling thread for the retry sleeps and the network calls.
     */
    public void registerDevice(final Context context, final String fcmRegId) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "registering device (fcmRegId = " + fcmRegId + ")");
        }
        String serverUrl = "https://api.lotto-service.example/register.php";
        Map<String, String> params = buildRequestParams(context);

        params.put("regId", fcmRegId);
        params.put("device", getDeviceName());

        try {
            // Unlike buildRequestParams, a SecurityException while reading the account aborts
            // registration here, before anything is stored or sent.
            params.put("account", CommonUtilities.getPrimaryGoogleAccount(context));
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            params.put("width", metrics.widthPixels + "");
            params.put("height", metrics.heightPixels + "");
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The subscription state is sent as "1" or "0".
        boolean ordered = CommonUtilities.isSubscribed(context, pref);
        params.put("ordered", (ordered ? "1" : "0"));

        // Every parameter is mirrored into preferences as internal.settings.<key>, e.g. "device"
        // becomes internal.settings.device. Null values are written as empty strings.
        if(pref != null && !params.isEmpty()) {
            SharedPreferences.Editor editor = pref.edit();
            for(Map.Entry<String, String> entry : params.entrySet()) {
                String val = entry.getValue() != null ? entry.getValue() : "";
                editor.putString("internal.settings." + entry.getKey(), val);
            }
            editor.apply();
        }

        // The first wait is drawn from 2000 to 2999 ms and doubles after each failed attempt. With
        // a pick of 2500 the waits are 2500 ms after attempt 1 and 5000 ms after attempt 2;
        // attempt 3 breaks out with no wait.
        long delay = 2000 + random.nextInt(1000);
        // The server might be down, so registration is retried a few times.
        for (int i = 1; i <= 3; i++) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Attempt #" + i + " to register");
            }
            // requestJson never returns null; a transport or parse failure arrives as an object
            // whose result is the failed status.
            JSONObject result = requestJson(context, serverUrl, params);
            JSONObject json;
            try {
                // Any result other than the failed status counts as success. A reply missing
                // "result" or "uuid" throws JSONException and is handled in the catch below as a
                // failed attempt, so it is retried too.
                if(result != null && !CommonVariables.failedStatusName.equals(result.getString("result"))) {
                    json = result;
                    if(pref != null) {
                        pref.edit().putString("internal.settings.uuid", json.getString("uuid")).apply();
                        Log.d(TAG, "UUID: " + json.getString("uuid"));
                    }

                    String message = context.getString(R.string.server_registered);
                    Log.i(TAG, message);
                    return;
                }
                Log.w(TAG, "Failed to register on attempt " + i + ": json == NULL || FAILED");
                // No sleep after the last attempt; the loop exits straight to the error report.
                if (i == 3) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + delay + " ms before retry");
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {
                    // Interrupted - stop retrying.
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so code further up the stack can still see the
                    // interruption after the retries are abandoned.
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, "Failed to register on attempt " + i + ":" + e.getLocalizedMessage());
                if (i == 3) {
                    break;
                }
                try {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Sleeping for " + delay + " ms before retry");
                    }
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {
                    // Interrupted - stop retrying.
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // increase backoff exponentially
            delay *= 2;
        }

        // Reached only after all three attempts fail. The count 3 is formatted into the log text,
        // and the toast goes through the application context.
        String message = context.getString(R.string.server_register_error, 3);
        Log.w(TAG, message);
        CommonUtilities.showMessage(context.getApplicationContext(), context.getString(R.string.server_register_error_toast));
    }

    /**
     * Tells the server about a new account name, adding the stored push token as "regId" when it
     * is non-empty. Only an ok reply with a non-empty uuid updates the stored uuid and account,
     * both in one edit. Any other outcome is logged and nothing is returned.
     */
    public void changeAccountName(final Context context, final String newAccountName) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "changeAccountName: " + newAccountName);
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final Map<String, String> params = buildRequestParams(context);
        params.put("newAccount", newAccountName);
        if(pref != null) {
            String token = pref.getString("internal.settings.tokenRegId", "");
            if(!TextUtils.isEmpty(token)) {
                params.put("regId", token);
            }
        }
        try {
            final JSONObject jsonObject = requestJson(context, "https://api.lotto-service.example/account_change.php", params);
            try {
                // requestJson always returns an object, so a reply without "result" lands in the
                // JSONException branch rather than failing with a null reference.
                if (CommonVariables.okStatusName.equals(jsonObject.getString("result"))) {
                    String uuid = jsonObject.optString("uuid");
                    if(!"".equals(uuid) && pref != null) {
                        pref
                                .edit()
                                .putString("internal.settings.uuid", uuid)
                                .putString("internal.settings.account", newAccountName)
                                .apply();
                    }

                }
            } catch (JSONException e) {
                Log.e(TAG, "changeAccountName: " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the base map sent by most requests: OS release, fingerprint, a device id that may be
     * created and stored on first use, CPU ABIs and app version. It also rewrites
     * internal.settings.app_version on every call. If the package manager is null, the version
     * stays 0 and neither uuid nor account is added, so app_ver is sent as "0".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final Map<String, String> buildRequestParams(final Context context) {
        Map<String, String> params = new HashMap<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("uid", CommonUtilities.getDeviceFingerprint());
        params.put("dev_id", CommonUtilities.getOrCreateDeviceId(context, pref));
        // Older platforms expose a single ABI. Newer ones give a list, joined with commas, e.g.
        // "arm64-v8a,armeabi-v7a"; an empty list leaves "cpu" out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            params.put("cpu", Build.CPU_ABI);
        } else {
            String supportedAbis[] = Build.SUPPORTED_ABIS;
            if(supportedAbis != null && supportedAbis.length>0) {
                params.put("cpu", TextUtils.join(",", supportedAbis));
            }
        }

        int version = 0;
        if (context.getPackageManager() != null) {
            version = CommonUtilities.getAppVersionCode(context);
            String internalKey = "internal.settings.app_version";
            pref.edit().putString(internalKey, version + "").apply();
            // Once a uuid is stored, it identifies the device and the account is not sent. Without
            // one, the account is sent, and a SecurityException only leaves it out instead of
            // failing the request.
            if(pref.contains("internal.settings.uuid")) {
                params.put("uuid", pref.getString("internal.settings.uuid", ""));
            } else {
                try {
                    params.put("account", CommonUtilities.getPrimaryGoogleAccount(context));
                } catch (SecurityException ex) {
                    Log.e(TAG, ex.getLocalizedMessage());
                }
            }
        }

        params.put("app_ver", version + "");
        return params;
    }

    /**
     * A null ids returns "" without contacting the server; otherwise "kumulacja" is always sent as
     * "1".
     */
    public String fetchGames(final Context context, final String ids) {
        final Map<String, String> params = buildRequestParams(context);
        if(ids != null) {
            params.put("ids", ids);
            params.put("kumulacja", "1");
            try {
                final String jsonData = postJson(context, "https://api.lotto-service.example/get_gry.php", params);
                return jsonData;
            } catch (Exception e) {
                Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * Same pattern as getHotmapStats, using the stored version under
     * internal.settings.stats_trojki_<game>.
     */
    public String fetchTrojkaStats(final Context context, final int game) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("gra_id", game+"");
        params.put("ver", CommonUtilities.getStringSetting(context, "internal.settings.stats_trojki_" + game));
        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/stat_trojka.php", params);
            return jsonData;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Same pattern again, with the version read from internal.settings.stats_parki_<game>.
     */
    public String fetchParkaStats(final Context context, final int game) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("gra_id", game+"");
        params.put("ver", CommonUtilities.getStringSetting(context, "internal.settings.stats_parki_" + game));
        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/stat_parka.php", params);
            return jsonData;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Asks the server for this device's uuid, sending the stored token, or "" when there is none,
     * if preferences are given. It returns the uuid only for an ok reply and "" in every other
     * case. It does not store the value itself.
     */
    public String fetchUuid(final Context context, SharedPreferences pref) {
        final Map<String, String> params = buildRequestParams(context);
        if(pref != null) {
            params.put("regId", pref.getString("internal.settings.tokenRegId", ""));
        }
        try {
            final JSONObject jsonObject = requestJson(context, "https://api.lotto-service.example/get_uuid.php", params);
            try {
                if (CommonVariables.okStatusName.equals(jsonObject.getString("result"))) {
                    return jsonObject.getString("uuid");
                }
            } catch (JSONException ignored) {}
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Wraps postJson and always returns a non-null object; the suffix argument is passed to
     * postJson as the full URL. A body that is not a JSON object gives a failed result with the
     * parser's message. Any other exception gives a failed result with the exception's message.
     */
    public final JSONObject requestJson(final Context context, final String suffix, Map<String, String> params) {
        try {
            return new JSONObject(postJson(context, suffix, params));
        } catch (JSONException e) {
            logException(e);
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", CommonVariables.failedStatusName);
                jsonObject.put("msg", e.getLocalizedMessage());
            } catch (JSONException ignored) {logException(ignored);}
            return jsonObject;
        } catch (Exception e) {
            logException(e);
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", CommonVariables.failedStatusName);
                // When the exception has no message, the stack trace text is used so that "msg" is
                // still filled, since org.json drops a key put with a null value.
                if(e.getLocalizedMessage() != null)
                    jsonObject.put("msg", e.getLocalizedMessage());
                else
                    jsonObject.put("msg", Arrays.toString(e.getStackTrace()));
            } catch (JSONException ignored) {logException(ignored);}
            return jsonObject;
        }
    }


    /**
     * Sends a message status and, if the server does not report failure, marks the local message
     * with the numeric id as acknowledged. An empty id skips the local update. A reply missing
     * "result" is only logged.
     */
    public void updateStoredMessageStatus(final Context context, final String message_uuid, String status, final String id) {
        try {
            final JSONObject jsonObject = updateMessageStatus(context, message_uuid, status);
            if(jsonObject != null && !CommonVariables.failedStatusName.equals(jsonObject.getString("result"))) {
                if(!TextUtils.isEmpty(id)) {
                    try {
                        // The local message is marked as acknowledged only after the server accepts the status. A
                        // non-numeric id is silently skipped.
                        GlobalDAO.markMessageAckSent(context.getContentResolver(), Long.valueOf(id));
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public final JSONObject updateMessageStatus(final Context context, final String message_uuid, String status) {
        // An empty message uuid or the literal "0" skips the request entirely and yields an object
        // holding only the failed result, with no "msg". A null status is left out of the request.
        if(!TextUtils.isEmpty(message_uuid) && !"0".equals(message_uuid)) {
            final Map<String, String> params = buildRequestParams(context);
            params.put("id", message_uuid);
            if(status != null) {
                params.put("status", status);
            }
            try {
                return requestJson(context, "https://api.lotto-service.example/update_message_status.php", params);
            } catch (IllegalArgumentException e) {
                logException(e);
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", CommonVariables.failedStatusName);
                    jsonObject.put("msg", e.getLocalizedMessage());
                } catch (JSONException je) {
                    logException(je);
                }
                return jsonObject;
            }
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", CommonVariables.failedStatusName);
        } catch (JSONException je) {
            logException(je);
        }
        return jsonObject;
    }

    /**
     * Reports a purchase state as "1" or "0"; a null order id is sent as an empty string. The
     * response body is discarded, and failures are logged only.
     */
    public void updatePurchaseStatus(final Context context, final String orderId, final boolean status) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("status", status ? "1" : "0");
        if(orderId == null) {
            params.put("order_id", "");
        } else {
            params.put("order_id", orderId);
        }
        try {
            postJson(context, "https://api.lotto-service.example/update_purchase_status.php", params);
        } catch (IllegalArgumentException | IOException e) {
            logException(e);
        }
    }

    /**
     * Purchase fields are added after the base map, so a key they share with it, such as "uuid",
     * replaces the base value. Returns true only when "result" equals the ok status; a missing key
     * reads as "" and gives false.
     */
    public boolean storePurchase(final Context context, final Map<String, String> purchaseParams) {
        final Map<String, String> params = buildRequestParams(context);
        params.putAll(purchaseParams);
        final JSONObject jsonObject =  requestJson(context, "https://api.lotto-service.example/store_purchase.php", params);
        return jsonObject != null && CommonVariables.okStatusName.equals(jsonObject.optString("result"));
    }

    /**
     * Pushes the current account, stored token and stored uuid. The "uuid" put here overrides the
     * one from buildRequestParams, and "account" is sent even when a uuid exists. The response is
     * ignored, and only failures thrown by postJson are caught.
     */
    public void updateUserData(final Context context) {
        final Map<String, String> params = buildRequestParams(context);

        try {
            params.put("account", CommonUtilities.getPrimaryGoogleAccount(context));
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }

        params.put("regId", CommonUtilities.getStringSetting(context, "internal.settings.tokenRegId"));
        params.put("uuid", CommonUtilities.getStringSetting(context, "internal.settings.uuid"));

        try {
            postJson(context, "https://api.lotto-service.example/update_user_data.php", params);
        } catch (IllegalArgumentException | IOException e) {
            logException(e);
        }
    }

    /**
     * True only for an ok result; a reply without "result" is logged and gives false.
     */
    public final boolean checkTester(final Context context) {
        final JSONObject jsonObject =  requestJson(context, "https://api.lotto-service.example/czy_tester.php", buildRequestParams(context));
        try {
            return  CommonVariables.okStatusName.equals(jsonObject.getString("result"));
        } catch (JSONException e) {
            logException(e);
            return false;
        }
    }

    /**
     * Returns the server's backup time as a Date built from the "date" field in milliseconds. A
     * non-ok result, a zero date or a missing field all give null.
     */
    public final Date fetchBackupDate(final Context context) {
        final Map<String, String> params = buildRequestParams(context);
        try {
            final JSONObject jsonObject = requestJson(context, "https://api.lotto-service.example/get_backup_data.php", params);
            final String result = jsonObject.getString("result");
            if(CommonVariables.okStatusName.equals(result)) {
                final Long time = jsonObject.getLong("date");
                if(time != 0) {
                    return new Date(time);
                }
            }
        } catch (JSONException e) {
            logException(e);
            return null;
        }
        return null;
    }

    /**
     * Sends the stored account, overriding any account from the base map, and copies every
     * top-level key of the reply into a string map. Nested values become their JSON text via
     * optString. The map always includes "result" as well; on failure it holds only "result" and
     * "msg".
     */
    public Map<String, String> fetchSyncConfig(final Context context) {
        Map<String, String> saved = new HashMap<>();
        final Map<String, String> params = buildRequestParams(context);
        params.put("account", CommonUtilities.getStoredAccount(context));
        final JSONObject jsonObject = requestJson(context, "https://api.lotto-service.example/synchronizacja_konf.php", params);
        if(jsonObject != null) {
            final Iterator<String> keys = jsonObject.keys();
            if(keys != null ) {
                while(keys.hasNext()) {
                    String key = keys.next();
                    saved.put(key, jsonObject.optString(key));
                }
            }
        }
        return saved;
    }

    /**
     * Unregistering changes no local state; the outcome is only logged. A failed reply's "msgId",
     * defaulting to 0, is turned into text through getServerErrorMessage.
     */
    public void unregisterDevice(final Context context) {
        Log.d(TAG, "unregistering device");
        String serverUrl = "https://api.lotto-service.example/unregister.php";
        final Map<String, String> params = buildRequestParams(context);
        try {
            params.put("account", CommonUtilities.getPrimaryGoogleAccount(context));
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        JSONObject result = requestJson(context, serverUrl, params);
        if(result != null) {
            try {
                if(!CommonVariables.failedStatusName.equals(result.getString("result"))) {
                    Log.d(TAG, "Unregistered!");
                } else {
                    int msg_id = result.optInt("msgId", 0);
                    String message = CommonUtilities.getServerErrorMessage(context, msg_id);
                    Log.w(TAG, "Failed to unregister: " + message);
                }
            } catch (JSONException e) {
                Log.w(TAG, "Failed to unregister: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The manufacturer is prepended unless the model already starts with it; the test is
     * case-sensitive. Manufacturer "maker" with model "M1" gives "Maker M1", while model "maker
     * M1" gives "Maker M1" without doubling.
     */
    public final String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is changed, e.g. "maker" becomes "Maker". Null or empty input gives
     * "", and an already upper-case first letter returns the string untouched.
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Re-posts a flat JSON object as the request parameters, without the base map from
     * buildRequestParams. Every value must be a JSON string, since each one is cast to String. It
     * returns true once postJson completes and discards the body.
     */
    public boolean sendJson(final Context context, final String url, final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Map<String, String> params = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, (String) jsonObject.get(key));
            }
            postJson(context, url, params);
            return true;
        } catch (JSONException e) {
            logException(e);
            return false;
        } catch (IOException e) {
            logException(e);
            return false;
        } catch (IllegalArgumentException e) {
            logException(e);
            return false;
        }
    }

    /**
     * Builds a TLS context whose trust store holds exactly the one certificate in the raw
     * resource. It returns null for a null context, an unopenable resource or any certificate or
     * key store error. postJson then keeps the connection's default trust. postJson calls this on
     * every request, so the certificate is read each time.
     */
    @Nullable
    public SSLContext createTrustContext(final Context context) {
        if(context == null) return null;
        InputStream in = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Uri cert = Uri.parse("android.resource://" + context.getPackageName() +"/" + R.raw.gramwlotka);
            if(cert == null) return null;
            try {
                in = context.getContentResolver().openInputStream(cert);
                if (in != null) {
                    BufferedInputStream bis = new BufferedInputStream(in);
                    Certificate ca;
                    try{
                        ca = cf.generateCertificate(bis);
                    }
                    finally{
                        try {
                            bis.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null arguments initialises an empty key store, which must
                    // happen before an entry can be added.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    SSLContext context2 = SSLContext.getInstance("TLS");
                    // Null key managers mean no client certificate is offered; a null random
                    // source selects the default.
                    context2.init(null, tmf.getTrustManagers(), null);

                    return context2;
                }
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException | IOException e) {
            if(e.getLocalizedMessage() != null) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            else {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Downloads results since lastSync and stores them locally, returning true only for an ok
     * reply. Any other reply shows the server's message and records the limits it carries, then
     * returns false. An empty body or unparsable JSON also returns false.
     */
    public boolean syncResults(final Context context, long lastSync) {
        ServerUtilities serverUtilities = new ServerUtilities();
        String resultStr = serverUtilities.fetchResults(context, lastSync);
        if(!"".equals(resultStr)) {
            try {
                JSONObject obj = new JSONObject(resultStr);
                String result = obj.getString("result");
                if (CommonVariables.okStatusName.equals(result)) {
                    // Local results with _id at or above lastSync are deleted before the reply is
                    // saved. For example, lastSync 1200 removes rows 1200, 1201 and up; lastSync 0
                    // removes every row with _id of 0 or more.
                    context.getContentResolver().delete(MyContentProvider.resultUri, "_id >= ?", new String[]{""+lastSync});
                    LongSparseArray<Wynik> wyniki = GlobalDAO.saveWyniki(context, obj, null, null, true);
                    // Win checking runs only when at least one result was saved.
                    if(wyniki.size()>0) {
                        GlobalDAO.checkWynikiForWins(context, context.getContentResolver(), wyniki, null);
                    }

                    return true;
                } else {
                    String msg = CommonUtilities.getServerErrorMessage(context, obj.optInt("msgId", 0));
                    if(!TextUtils.isEmpty(msg)) {
                        CommonUtilities.showMessage(context, msg);
                    }

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    if(pref != null) {
                        int min_version = obj.optInt("app_version_min", 0);
                        // A zero or missing value leaves the stored setting as it was, so these
                        // flags are only ever set here, never cleared. Any non-zero app_blocked is
                        // stored as "1".
                        if(min_version != 0)
                            pref.edit().putString("internal.settings.app_version_min", min_version + "").apply();

                        int app_blocked = obj.optInt("app_blocked", 0);
                        if(app_blocked != 0)
                            pref.edit().putString("internal.settings.app_blocked", "1").apply();
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "Couldn't successfully parse the JSON response!");
            }
        }
        return false;
    }

    /**
     * Performs one blocking HTTPS POST and returns the body of a 200 reply. It resolves the host
     * first and throws IllegalArgumentException for a malformed URL or a failed lookup. It
     * serialises params as a JSON object with nulls sent as "", writes it, and throws IOException
     * for a missing output stream or any non-200 status. Its DNS and socket work must run off the
     * main thread, as Android forbids network access there.
     */
    public final String postJson(final Context context, String urlStr, Map<String, String> params) throws IOException, IllegalArgumentException {
        SSLContext sslContext = createTrustContext(context);
        URL url;
        try {
            url = new URL(urlStr);
            try {
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                if(inetAddress == null || TextUtils.isEmpty(inetAddress.toString())) {
                    throw new IllegalArgumentException("invalid hostname: " + urlStr);
                }
            }
            catch(Exception e) {
                logException(e);
                // Every lookup failure, including the explicit throw just above, is rethrown with
                // the same invalid hostname message.
                throw new IllegalArgumentException("invalid hostname: " + urlStr);
            }
        } catch (MalformedURLException e) {
            logException(e);
            throw new IllegalArgumentException("invalid url: " + urlStr);
        }

        JSONObject paramsJson= new JSONObject();
        if(params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                try {
                    paramsJson.put(param.getKey(), param.getValue() != null ? param.getValue() : "");
                } catch (JSONException ignored) {
                    logException(ignored);
                }
            }
        }
        // This system property applies to every URL connection in the process, not just this one.
        System.setProperty("http.keepAlive", "false");

        String json = paramsJson.toString();

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Posting '" + json.replaceAll("\"", "'") + "' to " + url);
        }
        // The string is encoded with the platform default charset, which on Android is UTF-8 and
        // matches the declared content type.
        byte[] bytes = json.getBytes();
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            // The pinned context and the custom hostname verifier are installed together, and only
            // when the certificate loaded; otherwise the defaults apply.
            if(sslContext != null) {
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setHostnameVerifier(new HostnameGramwlotkaVerifier());
            }
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header. Only a connect timeout of 10 s is set.
            conn.setChunkedStreamingMode(0);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setRequestProperty("Connection", "Close");
            OutputStream out = null;
            // Write errors are only logged. If the stream was obtained but the write failed,
            // execution still goes on to read the response code.
            try {
                out = conn.getOutputStream();
                out.write(bytes);
            } catch (SecurityException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            // A null stream means getOutputStream itself failed. This case and the non-200 case
            // below throw IOException with the same resource string.
            if (out == null) {
                throw new IOException(context.getString(2131755074));
            }

            // Only exactly 200 is accepted; 201 or 204 also throw.
            if (conn.getResponseCode() != 200) {
                throw new IOException(context.getString(2131755074));
            }

            final InputStream errorInputStream = conn.getInputStream();
            final BufferedInputStream bis;
            bis = new BufferedInputStream(errorInputStream);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, so a body "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null)
                sb.append(line);
            reader.close();

            return sb.toString();
        }
        finally {
            // The connection is released on every exit, including thrown exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Logs the message at warning level, or prints the stack trace when the exception has no
     * message.
     */
    public final void logException(@NonNull final Exception ex) {
        if(ex.getLocalizedMessage() != null)
            Log.w(TAG, ex.getLocalizedMessage());
        else
            ex.printStackTrace();
    }

    /**
     * Submits a coupon with a description and its bet results. Each result's JSON is joined into
     * an array string, e.g. two results give "[r1,r2]" and an empty list gives "[]". The coupon
     * and this array are sent as string values inside the request object. Returns the raw body, or
     * "" on any failure.
     */
    public String submitCoupon(final Context context, @NonNull final Kupon kupon, final String description, @NonNull final ArrayList<WynikZaklad> wyniki) {
        final Map<String, String> params = buildRequestParams(context);
        params.put("kupon", kupon.toJson());
        params.put("opis", description);
        final StringBuilder wyniki_buf = new StringBuilder();
        wyniki_buf.append("[");
        int liczba_wynikow = wyniki.size();
        for(int i=0;i<liczba_wynikow;i++) {
            if(i>0) {
                wyniki_buf.append(",");
            }
            wyniki_buf.append(wyniki.get(i).toJson());
        }
        wyniki_buf.append("]");
        params.put("wyniki", wyniki_buf.toString());

        try {
            final String jsonData = postJson(context, "https://api.lotto-service.example/zglos_kupon.php", params);
            return jsonData;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't make a successful request!: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Opens the app's store listing through a market: URI and falls back to the web address from a
     * string resource plus the package name when no app handles it. The new-task flag is added for
     * non-Activity contexts, because Android requires it to start an activity from outside an
     * activity.
     */
    public final void openStorePage(final Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException exf) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play_store) + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
