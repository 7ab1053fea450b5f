/*
 * Static helpers used across the app, with no instances or per-call state. Most helpers read or
 * write the default SharedPreferences, where the internal.settings.* keys hold the stored account,
 * device id, push token and subscription flag. Text meant for the main screen goes out as a
 * broadcast with the MESSAGE_FOR_MAIN_ACTIVITY action, and the receiver picks the behaviour from
 * the "command" extra. Other helpers format dates, choose a storage directory, dump logs,
 * databases and preferences for debugging, check the camera and accounts, and apply the game
 * version in force on a given date.
 */
package com.pl.kstelm.gramwlotka.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

public class CommonUtilities
{
  /**
   * Tag for every Log call in this class; getLogTag returns it so the anonymous Runnable in
   * dumpDebugFiles can use it.
   */
  public static final String LOG_TAG = "CommonUtilities";
  public static String getLogTag() { return LOG_TAG; }

  public static final TimeZone WARSAW_TIME_ZONE = TimeZone.getTimeZone("Europe/Warsaw");
  /**
   * Read once when the class is loaded, so a later change of the device time zone is not seen by
   * convertToLocalTime.
   */
  public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

  /**
   * One shared generator, used by randomString for the padding of new device ids.
   */
  public static final Random random = new Random();

  /**
   * Pseudo-unique device identifier built from the lengths of build properties.
   */
  @Deprecated
  public final static String getDeviceFingerprint()
  {
    // Checksums the prefix joined with the constant's name (Settings.Secure.ANDROID_ID is a key,
    // not a value), so this part is the same on every device; only its last two decimal digits are
    // used.
    CRC32 crcValueProducer = new CRC32();
    crcValueProducer.update(("00" + Settings.Secure.ANDROID_ID).getBytes());

    // Joins "35" with the last digit of each build property's length; the checksum part adds one
    // or two digits, so the result's length varies with it.
    return "35"
            + Build.BOARD.length() % 10
            + Build.BRAND.length() % 10
            + Build.CPU_ABI.length() % 10
            + Build.DEVICE.length() % 10
            + (crcValueProducer.getValue() % 100)
            + Build.ID.length() % 10
            + Build.MANUFACTURER.length()  % 10
            + Build.MODEL.length() % 10
            + Build.PRODUCT.length() % 10
            + Build.TAGS.length() % 10
            + Build.TYPE.length() % 10
            + Build.USER.length() % 10;
  }

  public static long convertToLocalTime(final long dateTimeAsLong)
  {
    // Shifts a timestamp by the Warsaw offset minus the device's offset at that instant. For
    // example, with a UTC device and Warsaw at +1 h, 3,600,000 ms are added; on a device set to
    // Warsaw nothing changes.
    return dateTimeAsLong + (WARSAW_TIME_ZONE.getOffset(dateTimeAsLong) - DEFAULT_TIME_ZONE.getOffset(dateTimeAsLong));
  }

  @NonNull
  public static String getStringSetting(Context context, String settingName)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // An unset setting gives an empty string, never null, which matches the @NonNull return.
    return prefs.getString(settingName, "");
  }

  public static void setStringSetting(Context context, String settingName, String value)
  {
    // apply() writes to disk in the background, but the in-memory value is seen at once by the
    // getters here.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(settingName, value).apply();
  }

  public static boolean getBooleanSetting(Context context, String settingName, boolean defaultBoolean)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(settingName, defaultBoolean);
  }

  public static void putBooleanSetting(Context context, String settingName, boolean value)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(settingName, value).apply();
  }

  public static boolean isSettingEnabled(Context context, String settingName)
  {
    // Missing boolean settings count as disabled.
    return getBooleanSetting(context, settingName, false);
  }

  public static SharedPreferences getAppRaterPreferences(Context context)
  {
    // A separate named preference file, so its keys never mix with the default preferences used
    // elsewhere.
    return context.getSharedPreferences("APP_RATER", Context.MODE_PRIVATE);
  }

  public static void showMessage(Context context, String message)
  {
    // Sends the long-duration form of the message broadcast.
    broadcastMessage(context, message, false);
  }

  public static void broadcastMessage(Context context, String message, boolean isShortTime)
  {
    // A null context skips both the log line and the broadcast.
    if (context != null)
    {
      Log.i(LOG_TAG, message);

      Intent intent = new Intent("com.pl.kstelm.gramwlotka.MESSAGE_FOR_MAIN_ACTIVITY");
      intent.putExtra("command", "message");
      intent.putExtra("message", message);
      intent.putExtra("short_time", isShortTime);
      // The receiver reads "message" as text and "short_time" as the toast duration choice; the
      // action string must match the receiver's filter.
      context.sendBroadcast(intent);
    }
  }

  /**
   * @param settings SharedPreferences, the default ones are used when null
   * @return true if the subscription flag is set
   */
  public static boolean isSubscribed(final Context context, SharedPreferences settings)
  {
    // Falls back to the default preferences, the same file that holds the other
    // internal.settings.* keys.
    if (settings == null)
      settings = PreferenceManager.getDefaultSharedPreferences(context);

    return settings != null ? settings.getBoolean("internal.settings.subscr", false) : false;
  }

  @NonNull
  public static String getStoredAccount(Context context)
  {
    // Empty string when no account was saved yet.
    return getStringSetting(context, "internal.settings.account");
  }

  public static int getAppVersionCode(final Context context)
  {
    // Without a context no package can be looked up, so 0 is returned.
    if (null == context)
      return 0;

    long res = 0L;
    final PackageManager pm = context.getPackageManager();
    try
    {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      res = PackageInfoCompat.getLongVersionCode(pi);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // The app's own package always exists, so this is treated as fatal rather than returned as
      // 0.
      throw new RuntimeException("Could not get package name: " + e);
    }

    // The long version code is cut down to its low 32 bits.
    return Long.valueOf(res).intValue();
  }

  public static String getStoredDeviceId(@NonNull final Context context)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Creates and stores the id on first use, so repeated calls return the same value.
    return CommonUtilities.getOrCreateDeviceId(context, prefs);
  }

  public static void refreshRegistration(final Context context)
  {
    // A null token leaves the stored token unchanged; registration is only retried from the stored
    // values.
    registerToken(context, null);
  }

  /**
   * Saves without a coupon link.
   */
  public static void saveNotification(final Context context, final String title, final String body, final String extId)
  {
    saveNotificationWithCoupon(context, title, body, extId, null);
  }

  /**
   * Save notification to local database
   * @param extId could be null
   * @param couponMapID could be null
   */
  public static void saveNotificationWithCoupon(final Context context,
                                        final String title,
                                        final String body,
                                        final String extId,
                                        final Long couponMapID)
  {
    // The keys are column names of the messages table behind MyContentProvider.messageUri.
    ContentValues cv = new ContentValues();
    cv.put("tytul", title);
    cv.put("tresc", body);
    // The stored date is the moment of saving, not a time taken from the message.
    cv.put("termin", System.currentTimeMillis());
    if (extId != null)
      cv.put("external_id", extId);
    if (couponMapID != null)
      cv.put("kupon_id", couponMapID);

    context.getContentResolver().insert(MyContentProvider.messageUri, cv);
    // Tells observers of the message list to reload after the insert.
    context.getContentResolver().notifyChange(MyContentProvider.messageUri, null);
  }

  public static void showNotification(final Context context, final String title, final String body,
          final String extId, final int primeGameId, final boolean hasGamesToPlay,
          final boolean playSound, final Long couponId)
  {
    // A new helper is made on each call; all arguments are passed through unchanged.
    NotificationHelper helper = new NotificationHelper(context);
    helper.showNotification(context, title, body, extId, primeGameId, hasGamesToPlay, playSound, couponId);
  }

  public static void sendOcrEnabled(final Context context, final boolean value)
  {
    Intent intent = new Intent("com.pl.kstelm.gramwlotka.MESSAGE_FOR_MAIN_ACTIVITY");
    intent.putExtra("command", "ocr_enabled");
    // Here "message" carries a boolean flag, unlike the text sent by broadcastMessage.
    intent.putExtra("message", value);
    context.sendBroadcast(intent);
  }

  /**
   * Stores a new push token and then registers the device with the server if it has no server uuid
   * yet.
   */
  public static void registerToken(final Context context, String token) {
    if (context != null) {
      String uuid = CommonUtilities.getStringSetting(context, "internal.settings.uuid");
      String regid = CommonUtilities.getStringSetting(context, "internal.settings.tokenRegId");
      // A new token replaces the stored one, and the app version at that moment is saved alongside
      // it.
      if (!TextUtils.isEmpty(token)) {
        regid = token;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString("internal.settings.tokenRegId", regid)
                .putInt("internal.settings.app_version_regid_token", getAppVersionCode(context))
                .apply();
      }
      // Registration runs only when no uuid was saved yet and some token, new or stored, exists;
      // otherwise nothing is sent.
      if (TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(regid)) {
        new ServerUtilities().registerDevice(context, regid);
      }
    }
  }

  /**
   * @return stored device ID; a new one is created from ANDROID_ID (or a random UUID),
   * padded to 32 characters, and stored when missing
   */
  @NonNull
  public static String getOrCreateDeviceId(@NonNull final Context context, @NonNull final SharedPreferences prefs)
  {
    // The stored id is returned unchanged once it exists.
    String uuid = prefs.getString("internal.settings.device_id", "");

    if (TextUtils.isEmpty(uuid))
    {
      StringBuilder nLNameBuilder = new StringBuilder();
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId != null)
        nLNameBuilder.append(androidId);

      // A random UUID string is used when ANDROID_ID is null or empty.
      if (TextUtils.isEmpty(nLNameBuilder))
        nLNameBuilder.append(UUID.randomUUID().toString());

      int nameLength = nLNameBuilder.length();
      // Ids shorter than 32 characters are padded with random characters; a 16-character
      // ANDROID_ID gets 16 more, while a 36-character UUID is kept as it is.
      if (nameLength < 32)
      {
        nLNameBuilder.append(randomString(32 - nameLength));
      }
      uuid = nLNameBuilder.toString();
      prefs.edit()
              .putString("internal.settings.device_id", uuid)
              .apply();
    }
    return uuid;
  }

  @NonNull
  public static String randomString(int length)
  {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++)
    {
      // The alphabet has exactly 66 characters, so nextInt(66) can pick any of them and never goes
      // out of range.
      sb.append("abcdefghijklmnopqrstuvwxyz!@_/#ABCDEFGHIJKLMNOPQRSTUVWXYZ234567890".charAt(random.nextInt(66)));
    }
    return sb.toString();
  }

  @NonNull
  public static String getServerErrorMessage(final Context context, int responseCode)
  {
    // Builds a resource name from the code, so 404 looks up server_error_404.
    int resId = getStringResourceId("server_error_" + responseCode);
    // A code with no matching string gives the lookup's R.string.error result, which is turned
    // into the generic unknown error text.
    resId = resId != R.string.error ? resId : R.string.unknown_error;
    return context.getString(resId);
  }

  /** Looks up a string resource id by its name; {@code R.string.error} when not found */
  public static int getStringResourceId(final String stringName)
  {
    Class<?> resources = R.string.class;
    Field field;
    int result = R.string.error;
    try
    {
      // Reflection on the generated R.string class; a missing field throws and the default
      // R.string.error is kept.
      field = resources.getField(stringName);
      result = field.getInt(null);
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "Failure to get string id (stringName:" + stringName + ")." );
    }
    return result;
  }

  public static void pickGoogleAccount(final Activity activity)
  {
    final int availabilityResult = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(activity);
    // Without working Play services the picker is not shown, and the caller gets no result at all.
    if (availabilityResult != ConnectionResult.SUCCESS)
      return;

    // Limits the chooser to accounts of type "com.google".
    Intent accountIntent = AccountPicker.newChooseAccountIntent(
            null,
            null,
            new String[]{"com.google"},
            false,
            null,
            null,
            null,
            null);
    // The chosen account comes back to the activity's onActivityResult under request code 6666.
    activity.startActivityForResult(accountIntent, 6666);
  }

  @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
  public static String getPrimaryGoogleAccount(@NonNull final Context context)
  {
    String value = getStoredAccount(context);
    // A saved account takes priority over asking the AccountManager.
    if(!"".equals(value))
      return value;

    try
    {
      AccountManager accMan = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
      Account[] accounts = accMan != null ? accMan.getAccountsByType("com.google") : null;
      // Returns the first Google account in the order the manager gives; null when there is none
      // or the permission is missing.
      if (accounts != null && accounts.length > 0)
        return accounts[0].name;
    }
    catch (SecurityException e)
    {
      Log.e(LOG_TAG, e.getLocalizedMessage());
    }
    return null;
  }

  /**
   * @return 0 on error
   */
  public static long parseDate(String str)
  {
    // Null input or text that does not parse gives 0, so callers cannot tell a failure from the
    // epoch.
    long ret = 0L;
    if(str != null)
    {
      try
      {
        // Uses the shared minute-precision format from CommonVariables; the same format is used by
        // formatDate and formatTimestamp, so values round-trip.
        ret = CommonVariables.dateMinuteFormat.parse(str).getTime();
      }
      catch (ParseException e)
      {
        ret = 0L;
      }
    }
    return ret;
  }

  public static String formatDate(final Date date)
  {
    return CommonVariables.dateMinuteFormat.format(date);
  }

  public static String formatDateShort(final Date date)
  {
    return CommonVariables.dateFormat.format(date);
  }

  public static String formatTimestamp(final long timestamp)
  {
    return CommonVariables.dateMinuteFormat.format(new Date(timestamp));
  }

  public static Drawable loadDrawable(final Context context, @DrawableRes int drawableId)
  {
    return ContextCompat.getDrawable(context, drawableId);
  }

  @ColorInt
  public static int getColor(final Context context, int colorId)
  {
    return ContextCompat.getColor(context, colorId);
  }

  public static boolean isPushServiceRunning(final Context context)
  {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (null == manager)
      return false;

    // Checks every running service.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    {
      // A short class name starts with a dot when the class lies inside its package, so this
      // matches a PushService class at the package root.
      if (".PushService".equals(service.service.getShortClassName()))
      {
        return true;
      }
    }
    return false;
  }

  public static String decodeText(final int[] input)
  {
    final String ret;
    // Null or empty input gives an empty string.
    if (input != null && input.length >= 1)
    {
      final int inputLength = input.length;
      // Works on a copy so the caller's array is left as it is.
      int[] inputCopy = new int[inputLength];
      System.arraycopy(input, 0, inputCopy, 0, inputLength);
      final byte[] bRet = new byte[inputLength];
      for (int t = 0; t < inputLength; t++)
      {
        // Each value is shifted down by 458, then its low 8 bits are inverted.
        inputCopy[t] -= 458;
        inputCopy[t] ^= 0xFF;
        // Even positions fill the output from the front and odd positions from the back: for
        // length 4, t=0 goes to 0, t=1 to 3, t=2 to 1 and t=3 to 2.
        if (t%2 == 0)
          bRet[t/2] = (byte)inputCopy[t];
        else
          bRet[inputLength-((t+1)/2)] = (byte)inputCopy[t];
      }
      // Decodes the bytes with the platform default charset.
      ret = new String(bRet);
    }
    else
      ret = "";
    return ret;
  }

  public static String md5Hex(String message)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      StringBuilder sb = new StringBuilder();
      // Hashes the string's bytes in the platform default charset; a null message throws
      // NullPointerException.
      for (byte anArray : md.digest(message.getBytes()))
      {
        // Setting bit 8 forces three hex digits, and the last two are kept, giving zero padding:
        // byte 0x0A becomes "10a" and then "0a".
        sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e)
    { }
    // Null is returned only when the MD5 algorithm is not available.
    return null;
  }

  public static boolean isIntentResolvable(final Context context, Intent intent)
  {
    // True when at least one activity can handle the intent.
    return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
  }

  /** Deletes OCR output files and the taken photo unless OCR is still in progress */
  @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  public static void deleteOcrFiles(@Nullable final ActivityMain activity, final String sourceDir)
  {
    // Files are kept only while a live activity reports OCR running; a null or finishing activity
    // lets the files be deleted.
    if (activity != null && !activity.isFinishing() && activity.isOcrInProgress())
      return;

    // Output files are numbered ocred1.txt to ocred8.txt; missing ones are skipped.
    for (int i = 1; i <= 8 ; i++)
    {
      File file = new File(sourceDir, "ocred" + i + ".txt");
      if (file.exists() && file.isFile())
      {
        if (file.delete())
        {
          Log.d(LOG_TAG, "Plik 'ocred" + i + ".txt' "
                  + "zostal usuniety.");
        }
      }
    }
    // The photo is removed too, under the same rule as the OCR output.
    File file = new File(sourceDir, "_gramwlotka_taken_photo.jpg");
    if (file.exists() && file.isFile())
    {
      if (file.delete())
      {
        Log.d(LOG_TAG, "Plik '_gramwlotka_taken_photo.jpg' "
                + "zostal usuniety.");
      }
    }
  }

  public static void openYoutubeVideo(final Context context, String videoID)
  {
    try
    {
      // Tries the video app's URI scheme first; an ActivityNotFoundException moves on to the web
      // address.
      Intent intentAppView = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
      // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
      if (!(context instanceof Activity))
        intentAppView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intentAppView);
    }
    catch(ActivityNotFoundException ex)
    {
      //if there is no youtube app then use url
      Intent intentUrlView = new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://www.youtube.com/watch?v=" + videoID));
      if (!(context instanceof Activity))
      {
        intentUrlView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intentUrlView);
    }
  }

  public static void showToast(final Activity activity, final String message,
          final boolean isShortTime)
  {
    // Does nothing for a missing or finishing activity.
    if (activity == null || activity.isFinishing())
      return;
    Toast toast = Toast.makeText(activity, message, isShortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    // Centres the toast and halves its default offsets.
    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
    toast.show();
  }

  @NonNull
  public static String getMimeType(String extension)
  {
    // The extension is passed as given, without a leading dot.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    if (type == null)
    {
      // Unknown extensions get the generic binary type, so the result is never null.
      type = "application/octet-stream";
    }
    return type;
  }

  @NonNull
  @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
  public static List<String> listGoogleAccounts(final Context context)
  {
    List<String> googleAccounts = new ArrayList<>();
    final AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    try
    {
      if (am != null)
      {
        for (Account account : am.getAccounts())
        {
          // Account types are compared without regard to case.
          if ("com.google".equalsIgnoreCase(account.type))
          {
            googleAccounts.add(account.name);
          }
        }
      }
    }
    catch (SecurityException e)
    {
      Log.e(LOG_TAG, e.getLocalizedMessage());
      // Tells the user that a permission is needed, and the fallback below still runs.
      showMessage(context, context.getString(R.string.permission));
    }

    // The saved account is offered only when the system gave no Google accounts.
    if(googleAccounts.isEmpty())
    {
      String account = getStoredAccount(context);
      if(!TextUtils.isEmpty(account))
        googleAccounts.add(account);
    }

    return googleAccounts;
  }

  public static boolean isDateAfterCutoff(final Date date)
  {
    // A date exactly at the cutoff counts as after it; null gives false.
    return date != null && !date.before(CommonVariables.calendarApril2014.getTime());
  }

  public static void logException(@NonNull final Exception e, @NonNull final String logTag) {
    if(e.getLocalizedMessage() != null) {
      Log.w(logTag, e.getLocalizedMessage());
    } else {
      // Exceptions with no message are printed with their stack trace instead of being dropped.
      e.printStackTrace();
    }
  }

  public static boolean isGooglePlayAvailable(final Context context)
  {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    int util = api.isGooglePlayServicesAvailable(context);
    // Returns false only for errors the user can resolve; other non-success codes still give true.
    if (util != ConnectionResult.SUCCESS && api.isUserResolvableError(util)) {
      Log.w(LOG_TAG, "GooglePlayServicesAvailabilityError: " + util);
      return false;
    }
    return true;
  }

  @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  public static File getExternalDir(final Context context) {
    // Shows messages on error and gives null instead of the internal directory.
    return getStorageDir(context, true, false);
  }

  /**
   * @return writable external files dir, or the internal files dir (when useInternalFallback)
   * or null
   */
  @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  @Nullable
  public static File getStorageDir(final Context context, final boolean showMsgOnError,
          final boolean useInternalFallback)
          throws SecurityException
  {
    String state;
    try
    {
      // The query is wrapped because a RuntimeException here is treated as unreadable storage,
      // with a null state.
      state = Environment.getExternalStorageState();
    }
    catch (RuntimeException e)
    {
      Log.e(LOG_TAG, "Is the SD card visible?", e);
      showMessage(context, context.getString(R.string.sd_card_error));
      state = null;
    }

    if(Log.isLoggable(LOG_TAG, Log.INFO))
    {
      Log.i(LOG_TAG, "getExternalStorageState() = " + state);
    }

    // A mounted volume still falls through to the fallback when the app directory is null or not
    // writable, and no message is shown in that case.
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      File folder = null;
      try
      {
        folder = context.getExternalFilesDir(null);
        if(folder != null && folder.canWrite())
          return folder;
      }
      catch (NullPointerException e)
      {
        Log.e(LOG_TAG, "External storage is unavailable (1)");
        if(showMsgOnError)
          showMessage(context, context.getString(R.string.external_storage_error_1));
      }
    }
    else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    {
      Log.e(LOG_TAG, "External storage is read-only");
      if(showMsgOnError)
        showMessage(context, context.getString(R.string.external_storage_error_2));
    }
    else
    {
      Log.e(LOG_TAG, "External storage is unavailable (2)");
      if(showMsgOnError)
        showMessage(context, context.getString(R.string.external_storage_error_3));
    }
    // The internal files directory is used only on request; otherwise the caller gets null.
    return useInternalFallback ? context.getFilesDir() : null;
  }

  /**
   * Copies logcat output, database files and default preferences to the storage dir.
   */
  @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  public static void dumpDebugFiles(final Context context)
  {
    if (context == null)
      return;

    // Handler() binds to the calling thread's Looper, so the dump runs later on that same thread
    // and the caller must have a Looper.
    new Handler().post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Messages are turned off, so a missing directory just ends the dump quietly.
          File folder = getStorageDir(context, false, false);
          if (folder == null)
            return;

          String dirPath = folder.toString() + File.separator;
          File dir = new File(dirPath);
          if (!dir.exists())
          {
            if (!dir.mkdirs())
            {
              Log.v(getLogTag(), "ERROR: Creation of directory " + dirPath + " on sdcard failed");
              return;
            }
            Log.v(getLogTag(), "Created directory " + dirPath + " on sdcard");
          }

          String logPath = dirPath + "catlog.log";
          // Opened in append mode, so each dump adds to the earlier ones.
          FileOutputStream logOut = new FileOutputStream(logPath, true);
          byte[] buffer = new byte[1024];
          int read;
          try
          {
            Log.d(getLogTag(), "Zrzut pliku logu do: " + logPath);
            // Runs logcat with timestamps and -d, which prints the current buffer and exits
            // instead of streaming.
            InputStream logIn = Runtime.getRuntime().exec("logcat -v time -d").getInputStream();
            try
            {
              while ((read = logIn.read(buffer)) != -1)
                logOut.write(buffer, 0, read);
            }
            finally
            {
              logIn.close();
            }
          }
          finally
          {
            logOut.close();
          }

          String warnLogPath = dirPath + "catlog-warn.log";
          FileOutputStream warnLogOut = new FileOutputStream(warnLogPath, true);
          try
          {
            Log.d(getLogTag(), "Zrzut pliku logu (grep) do: " + warnLogPath);
            // The *:W filter keeps only warnings and more severe entries.
            InputStream warnLogIn = Runtime.getRuntime().exec("logcat -v time -d *:W").getInputStream();
            try
            {
              while ((read = warnLogIn.read(buffer)) != -1)
                warnLogOut.write(buffer, 0, read);
            }
            finally
            {
              warnLogIn.close();
            }
          }
          finally
          {
            warnLogOut.close();
          }

          ApplicationInfo applicationInfo = context.getApplicationInfo();
          if (applicationInfo != null)
          {
            // The app's databases sit under its data directory.
            File dbDir = new File(applicationInfo.dataDir + "/databases/");
            if (dbDir.exists() && dbDir.isDirectory())
            {
              // only database files smaller than 1 GiB
              File[] dbFiles = dbDir.listFiles(new FilenameFilter()
              {
                @Override
                public boolean accept(File parent, String name)
                {
                  // 1073741824 is 2^30 bytes; larger files and files without a .db ending are
                  // skipped.
                  return name.toLowerCase(Locale.getDefault()).endsWith(".db")
                          && new File(parent, name).length() < 1073741824L;
                }
              });
              for (File dbFile : dbFiles)
              {
                // Each database is copied on its own, so a failure on one does not stop the
                // others.
                try
                {
                  String dbPath = dirPath + dbFile.getName();
                  // Appends like the log files, so a repeated dump makes the copy grow.
                  FileOutputStream dbOut = new FileOutputStream(dbPath, true);
                  try
                  {
                    Log.d(getLogTag(), "Zrzut pliku DB do: " + dbPath);
                    FileInputStream dbIn = new FileInputStream(dbFile);
                    try
                    {
                      byte[] dbBuffer = new byte[1024];
                      int dbRead;
                      while ((dbRead = dbIn.read(dbBuffer)) != -1)
                        dbOut.write(dbBuffer, 0, dbRead);
                    }
                    finally
                    {
                      dbIn.close();
                    }
                  }
                  finally
                  {
                    dbOut.close();
                  }
                }
                catch (Exception e)
                {
                  Log.e(getLogTag(), e.getLocalizedMessage());
                }
              }
            }
          }

          Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
          if (all != null)
          {
            String prefsPath = dirPath + "prefs.txt";
            // Opened without append, so the preference listing shows only the latest dump.
            FileOutputStream prefsOut = new FileOutputStream(prefsPath, false);
            Log.d(getLogTag(), "Zrzut pliku PREFS do: " + prefsPath);
            try
            {
              for (Map.Entry<String, ?> entry : all.entrySet())
              {
                // Null values are written as [null] so every key stays visible.
                prefsOut.write((entry.getKey() + " = "
                        + (entry.getValue() != null ? entry.getValue().toString() : "[null]")
                        + "\n").getBytes());
              }
            }
            finally
            {
              prefsOut.close();
            }
          }
        }
        catch (FileNotFoundException e)
        {
          System.out.println("FileNotFoundException: " + e);
        }
        catch (SecurityException e)
        {
          System.out.println("SecurityException: " + e);
        }
        catch (IOException e)
        {
          System.out.println("IOException: " + e);
        }
      }
    });
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @RequiresPermission(Manifest.permission.CAMERA)
  public static boolean hasCamera(Context context) throws SecurityException {
    final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    if(manager != null) {
      try {
        // Counts the cameras; true when there is at least one.
        return manager.getCameraIdList().length > 0;
      } catch (CameraAccessException e) {
        Log.w(LOG_TAG, e.getLocalizedMessage());
      }
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @RequiresPermission(Manifest.permission.CAMERA)
  public static boolean isCameraAvailable() throws SecurityException
  {
    Camera camera;
    try {
      // Opening fails when there is no camera or another app holds it.
      camera = Camera.open();
    } catch (final RuntimeException e) {
      //Camera not available or being used by another application
      return false;
    }
    // Released right away so the camera stays free for real use; a null result still counts as
    // available.
    if (camera != null)
      camera.release();
    return true;
  }

  @NonNull
  public static Gra applyLatestVersion(final ContentResolver contentResolver,
                                       @NonNull final Gra game,
                                       @Nullable final Date date) {

    // Loads every version row stored for this game.
    List<GraWersja> versions = GlobalDAO.getGraWersje(contentResolver, Integer.valueOf(game.id));
    // Without a date, the version in force now is chosen.
    Date time = date != null ? date : new Date();
    if(!versions.isEmpty()) {
      // Starts at the epoch, so any version dated after it can be taken first.
      Date expire = new Date(0);
      for(GraWersja version : versions) {
        // Keeps the newest version whose change date is not after the chosen time; for changes on
        // 1 Jan, 1 Mar and 1 Jun and a time of 15 Apr, the 1 Mar row wins whatever the list order,
        // and of two rows with the same date the first one stays.
        if (expire.before(version.changeDate) && !time.before(version.changeDate)) {
          game.drawDays = version.drawDays;
          game.drawTime = version.drawHours;
          game.couponPrice = version.couponPrice;
          game.couponPricePlus = version.couponPricePlus;
          expire = version.changeDate;
        }
      }
    }
    // The same game object is changed in place and returned; with no matching version it keeps its
    // own values.
    return game;
  }
}
