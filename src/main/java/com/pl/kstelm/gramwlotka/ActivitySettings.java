/*
 * Runs the app's settings screens on Android's PreferenceActivity. They show either as one flat
 * list built from four XML preference groups, or as header pages, each a PrefsFragment that loads
 * the XML named in its "pref-resource" argument. The activity and the fragment both keep
 * summaries, list entries and enabled states in step with the default SharedPreferences. They do
 * this once when the screen is built, and then through a change listener registered in onResume
 * and removed in onPause. Choosing Dropbox as the backup location goes to ensureDropboxAuth.
 * Choosing Google Drive goes to chooseGoogleDriveAccount, which may open an account chooser and
 * then runs TryGoogleDriveAsyncTask to create the app's Drive folder. onActivityResult receives
 * the chooser and authorization results under request code 5555 and either stores the account and
 * retries the Drive setup, or resets the backup location on cancel.
 */
package com.pl.kstelm.gramwlotka;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.task.AccountChangeAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.DropboxUtils;
import com.pl.kstelm.gramwlotka.util.GoogleDriveUtils;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySettings
    extends PreferenceActivity {

  /**
   * Tag for every log call in this file; the static nested task and PrefsFragment reach it through
   * getLogTag.
   */
  public static final String LOG_TAG = "ActivitySettings";

  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
   * listener with no other reference could be collected and stop receiving changes. It is created
   * in onCreate, registered in onResume and removed in onPause, so it only reacts while the
   * activity is in the foreground.
   */
  public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
  /**
   * Application context captured as the first step of onCreate; the listener,
   * updatePreferenceSummaries, onActivityResult and getSettingsContext all read it, so it is null
   * until onCreate has run.
   */
  public Context appContext;

  /**
   * Reflective handles to PreferenceActivity.loadHeadersFromResource and hasHeaders, looked up in
   * onCreate. Either one stays null when its lookup fails, and isUsingHeaders then reports false,
   * which makes onCreate build the flat preference list instead.
   */
  public Method loadHeadersMethod = null;
  public Method hasHeadersMethod = null;

  /**
   * PreferenceActivity only creates a header fragment when this returns true, so PrefsFragment is
   * the only fragment a header or an incoming intent can open here; any other class name,
   * including null, is refused.
   */
  @Override
  public boolean isValidFragment(String fragmentName) {
    return PrefsFragment.class.getName().equals(fragmentName);
  }

  /**
   * Handles two request codes and passes every other one to the superclass. 5555 is the code that
   * chooseGoogleDriveAccount and TryGoogleDriveAsyncTask use for the account chooser and for the
   * Drive authorization screen; 6666 only stores a returned account name. This runs before
   * onResume re-registers the listener, so the settings written here are not handled by
   * preferenceListener at that moment.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 5555) {
      final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.appContext);
      if (sharedPref != null) {
        // Only an OK result that carries extras is treated as a chosen account. An OK result with
        // extras but no account name does nothing at all, while a cancelled result or one without
        // extras falls to the else branch below.
        if (resultCode == Activity.RESULT_OK
            && data.getExtras() != null) {
          String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            try {
              // The chosen account is saved only when it differs from the primary account and
              // appears in the device's account list. For example, with primary "a" and list
              // ["a","b"], choosing "b" stores "b", choosing "a" stores nothing, and choosing a
              // name absent from the list stores nothing. Drive setup is retried with the chosen
              // name in every one of these cases.
              List<String> accountList = CommonUtilities.listGoogleAccounts(this.appContext);

              String currentAccount = CommonUtilities.getPrimaryGoogleAccount(this.appContext);
              if (currentAccount == null
                  || !currentAccount.equals(accountName)) {

                if (accountList.contains(accountName)) {
                  CommonUtilities.setStringSetting(this.appContext, "internal.settings.account", accountName);
                }
              }
              tryGoogleDriveSetup(this, accountName);
            } catch (SecurityException e) {
              Log.e(LOG_TAG, e.getLocalizedMessage());
            }
          }
        } else {
          // A cancelled chooser or authorization screen sets the backup location back to the
          // storageNothing name, so Google Drive does not stay selected without a confirmed
          // account.
          sharedPref.edit().putString(
              "internal.settings.backup_location",
              CommonVariables.storageNameById.get(R.string.storageNothing)).apply();
        }
      }
    } else if(requestCode == 6666 && resultCode == Activity.RESULT_OK) {
      // Zapisz nowe konto w preferencjach
      String linkedAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
      // Unlike code 5555, there is no check against the account list or the primary account: any
      // non-null name overwrites the stored account. A result other than RESULT_OK for this code
      // goes to the superclass.
      if(linkedAccount != null) {
        CommonUtilities.setStringSetting(this.appContext, "internal.settings.account", linkedAccount);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Headers come from R.xml.pref_headers through the reflective loadHeadersFromResource handle.
   * The superclass calls this from inside its own onCreate, which is why onCreate resolves the
   * handle before calling super. Reflection failures are ignored and leave target empty.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    try {
      loadHeadersMethod.invoke(this, R.xml.pref_headers, target);
    } catch (final IllegalArgumentException
        | IllegalAccessException
        | InvocationTargetException ignored) {

    }
  }

  /**
   * The order of steps matters. appContext is set first because everything below reads it. The
   * reflective lookup comes before super.onCreate because that call triggers onBuildHeaders. The
   * flat lists are added after super, and then the listener is created. Finally
   * updatePreferenceSummaries fills in the current values once. In header mode the activity itself
   * holds no preferences, so the findPreference lookups here find nothing and their blocks are
   * skipped.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    this.appContext = getApplicationContext();

    try {
      // getMethod finds public methods, including inherited ones. If loadHeadersFromResource is
      // not found, the exception also skips the hasHeaders lookup, leaving both handles null.
      loadHeadersMethod = getClass().getMethod("loadHeadersFromResource", int.class, List.class);
      hasHeadersMethod = getClass().getMethod("hasHeaders");
    } catch (NoSuchMethodException ignored) {
    }

    super.onCreate(savedInstanceState);

    // Without headers, all four category files are added onto this one screen in order, cat1 to
    // cat4. With headers, each PrefsFragment page loads its own XML instead.
    if (!isUsingHeaders()) {
      addPreferencesFromResource(R.xml.app_prefs_cat1);
      addPreferencesFromResource(R.xml.app_prefs_cat2);
      addPreferencesFromResource(R.xml.app_prefs_cat3);
      addPreferencesFromResource(R.xml.app_prefs_cat4);
    }

    // Serves the flat screen and follows the same per-key rules as
    // PrefsFragment.onSharedPreferenceChanged, with two differences. The own-push case only
    // toggles the enabled state and never starts or stops PushService, and OCR state is sent
    // through getSettingsContext. A key outside the switch only triggers the backup request above.
    this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Android schedules a backup of the settings (AppBackupAgent) after each change.
        new BackupManager(getApplicationContext()).dataChanged();
        switch (key) {
          // The summary shows the raw stored value, falling back to the summaryPowiadomNigdy text
          // when the key is unset.
          case "prefs.list.powiadom":
            final Preference notificationsHistoryPref = findPreference(key);
            if (notificationsHistoryPref != null) {
              notificationsHistoryPref.setSummary(sharedPreferences.getString(key, getString(R.string.summaryPowiadomNigdy)));
              if (notificationsHistoryPref instanceof ListPreference) {
                final Preference soundPref = findPreference("prefs.list.powiadom_dzwiek");
                if (soundPref != null) {
                  ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                  // Each dependent preference is enabled unless the list's current value is its
                  // first entry. findIndexOfValue returns 0 for the first entry value, so with
                  // values [v0, v1, v2] and v1 selected it returns 1 and enables the preference. A
                  // value not in the list, or a null value, returns -1 and also enables it.
                  soundPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
                }

                final Preference vibrationPref = findPreference("prefs.list.powiadom_wibracja");
                if (vibrationPref != null) {
                  ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                  vibrationPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
                }

                final Preference groupPref = findPreference("prefs.list.powiadom_grupuj");
                if (groupPref != null) {
                  ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                  groupPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
                }

                final Preference ownServicePref = findPreference("prefs.list.powiadom_wlasny_push");
                if (ownServicePref != null) {
                  ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                  ownServicePref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
                }
              }
            }
            break;
          case "prefs.list.powiadom_wlasny_push":
            // Enabled only when a stored device id exists; TextUtils.isEmpty treats both null and
            // "" as empty, so either one disables the preference.
            findPreference(key).setEnabled(!TextUtils.isEmpty(CommonUtilities.getStoredDeviceId(getApplicationContext())));
            break;
          case "prefs.list.powiadom_kupon_wygasl":
            final Preference notifyCouponPref = findPreference(key);
            if (notifyCouponPref != null) {
              // The job is always cancelled first and scheduled again only while the stored
              // boolean reads true. An unset key reads as false, so it leaves the job cancelled.
              AlarmKuponSyncJob.cancelJob();
              if(sharedPreferences.getBoolean(key, false)) {
                AlarmKuponSyncJob.scheduleJob();
              }
            }
            break;
          case "acra.user.email":
            final Preference crashReportsEmailPref = findPreference(key);
            if (crashReportsEmailPref != null) {
              // An empty address shows the generic help text; a non-empty one is inserted into the
              // kontaktEmailPomoc format string.
              String reportsEmail = sharedPreferences.getString(key, "");
              if (!TextUtils.isEmpty(reportsEmail)) {
                crashReportsEmailPref.setSummary(getString(R.string.kontaktEmailPomoc, reportsEmail));
              } else {
                crashReportsEmailPref.setSummary(getString(R.string.infoKontaktEmailPomoc));
              }
            }
            break;
          case "gwl.ocr.enabled":
            final Preference ocrEnabledPref = findPreference(key);
            if (ocrEnabledPref != null) {
              // OCR can be switched on only when gwl.ocr.is_camera is true. The value sent is that
              // enabled state AND the switch's stored value, so camera false with switch true
              // sends false. The internal-camera option follows the OCR preference's enabled
              // state, not whether it is checked.
              ocrEnabledPref.setEnabled(sharedPreferences.getBoolean("gwl.ocr.is_camera", false));

              // Bez aparatu OCR zostaje wyłączone
              CommonUtilities.sendOcrEnabled(getSettingsContext(ActivitySettings.this),
                      ocrEnabledPref.isEnabled() && sharedPreferences.getBoolean(key, false));

              final Preference ocrIntCamera = findPreference("gwl.ocr.camera.internal");
              if (ocrIntCamera != null) {
                ocrIntCamera.setEnabled(ocrEnabledPref.isEnabled());
              }
            }
            break;
          case "internal.settings.locale":
            final Preference localePref = findPreference(key);
            if (localePref != null) {
              // The stored code is mapped to a string resource id through languageIdByCode, and
              // the default code is the lang_polish entry of languageById. An unknown code gives
              // null, and a mapping to 0 is treated the same way; both fall back to the Polish
              // label.
              String currentLocaleCode = sharedPreferences.getString(key, CommonVariables.languageById.get(R.string.lang_polish));
              Integer localeId = CommonVariables.languageIdByCode.get(currentLocaleCode);

              if(localeId == null || localeId == 0) {
                localeId = R.string.settingsLocalePolish;
              }
              localePref.setSummary(getString(R.string.settingsLocaleCurrent, getString(localeId)));
            }
            break;
          case "internal.settings.account":
            final Preference accountPref = findPreference(key);
            if (accountPref != null) {
              // An unset key reads as "" here, which selects the not-selected summary.
              String linkedAccountName = sharedPreferences.getString(key, "");
              if (!TextUtils.isEmpty(linkedAccountName)) {
                accountPref.setSummary(getString(R.string.settingsSelectedAccount, linkedAccountName));
                // Each change to a non-empty account name runs a new AccountChangeAsyncTask with
                // that name; clearing the account only changes the summary.
                new AccountChangeAsyncTask(getApplicationContext()).execute(linkedAccountName);
              } else {
                accountPref.setSummary(getString(R.string.prefBackupLocationAccountNotSelected));
              }
            }
            break;
          case "internal.settings.backup_location":
            final Preference backupLocationPref = findPreference(key);
            if (backupLocationPref != null) {
              // The stored name is read through getStringSetting and mapped to a string id. A name
              // missing from storageIdByName gives null, and then none of the side effects below
              // run and the summary is left unchanged.
              Integer currentLocationId = CommonVariables.storageIdByName.get(CommonUtilities.getStringSetting(getSettingsContext(ActivitySettings.this), key));

              if(currentLocationId != null) {
                // For Dropbox, authorization is started or reused through initBackupLocation. For
                // Google Drive, an account is ensured and then the Dropbox token is removed. Any
                // other mapped location only removes the token, so switching away from Dropbox
                // always discards its token.
                if (R.string.dropbox == currentLocationId) {
                  ActivitySettings.initBackupLocation(ActivitySettings.this);
                }
                else if(R.string.googleDrive == currentLocationId) {
                  ActivitySettings.ensureGoogleDriveAccount(ActivitySettings.this);
                  ActivitySettings.resetDropboxToken(sharedPreferences);
                }
                else {
                  ActivitySettings.resetDropboxToken(sharedPreferences);
                }
                // The summary names the location through the mapped id's own string resource.
                backupLocationPref.setSummary(getString(
                    R.string.prefBackupLocationCurrent,
                    getString(currentLocationId)));
              }
            }
            break;
          case "internal.settings.device_id":
            final Preference deviceIdPref = findPreference(key);
            if (deviceIdPref != null) {
              // The stored device id is inserted into the title, not the summary, through the
              // settingsDeviceId format string.
              deviceIdPref.setTitle(getString(R.string.settingsDeviceId, CommonUtilities.getStoredDeviceId(getApplicationContext())));
            }
            break;
          case "internal.settings.multimulti.stawka":
            final Preference multiMultiStawkaPref = findPreference(key);
            if (multiMultiStawkaPref != null) {
              // An empty stake means no default is chosen and shows the not-selected text; any
              // other stored text is shown as it is.
              String mmStawka = sharedPreferences.getString(key, "");
              if (!TextUtils.isEmpty(mmStawka)) {
                multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiStawka, mmStawka));
              } else {
                multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiAccountNotSelected));
              }
            }
            break;
          case "internal.settings.ekstrapensja.stawka":
            final Preference eksPensjaStawkaPref = findPreference(key);
            if(eksPensjaStawkaPref != null) {
              String epStawka = sharedPreferences.getString(key, "");
              if (!TextUtils.isEmpty(epStawka)) {
                eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaStawka, epStawka));
              } else {
                eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaAccountNotSelected));
              }
            }
            break;
          // The four prize-threshold keys share one handler. A non-empty value is parsed with
          // Long.valueOf and shown through the shared decimalFormat, so the stored text must be a
          // whole decimal number within long range. An empty value shows the not-initialized text.
          case "prefs.list.powiadom_lotto_kumulacja_wartosc":
          case "prefs.list.powiadom_multi_kumulacja_wartosc":
          case "prefs.list.powiadom_joker_kumulacja_wartosc":
          case "prefs.list.powiadom_eurojackpot_kumulacja_wartosc":
            final Preference prizeGreaterThanPref = findPreference(key);
            if (prizeGreaterThanPref != null) {
              String prizeValue = sharedPreferences.getString(key, "");
              if (!TextUtils.isEmpty(prizeValue)) {
                prizeGreaterThanPref.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
              } else {
                prizeGreaterThanPref.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
              }
            }
            break;
          case "prefs.list.powiadom_lockscreen":
            final Preference beforeLockPref = findPreference(key);
            if (beforeLockPref != null) {
              // Enabled only on API level 21 (LOLLIPOP) or higher; below that the preference is
              // greyed out and its stored value is not touched.
              beforeLockPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            }
            break;
        }
      }

    };

    // Needed because the listener only reacts to later changes and is not registered until
    // onResume, so without this the summaries and dynamic lists would stay at their XML defaults.
    updatePreferenceSummaries();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The listener is removed from the same preferences object that onResume registered it on.
    // This screen's preferences come from the default SharedPreferences, so changes written while
    // the activity is paused are not handled by the listener.
    if (getPreferenceScreen() != null) {
      SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
      if (sharedPreferences != null
          && this.preferenceListener != null) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getPreferenceScreen() != null) {
      final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
      if (sharedPreferences != null) {

        if (this.preferenceListener != null) {
          // Registration pairs with the removal in onPause. The listener is not invoked for values
          // already stored, only for later writes.
          sharedPreferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        }
      }
    }

    // The token is read only when the stored location equals the Dropbox storage name. An
    // unset location counts as local. The read runs on a new thread, off the main thread. It
    // also runs for a screen showing one header's fragment, which has no preference screen of
    // its own and is the screen the Dropbox authorization returns to.
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    if (CommonVariables.storageNameById.get(R.string.dropbox).equals(sharedPreferences.getString("internal.settings.backup_location", CommonVariables.storageNameById.get(R.string.storageNothing)))) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          DropboxUtils.getAccessToken(sharedPreferences);
        }
      }).start();
    }
  }

  /**
   * Entry point used by both change handlers when Dropbox is selected; all of the work happens in
   * ensureDropboxAuth.
   */
  public static void initBackupLocation(final Activity activity) {
    ensureDropboxAuth(activity);
  }

  /**
   * Reports whether the superclass built headers, by calling hasHeaders through reflection. It
   * returns false when either reflective handle is missing or the call fails, and that false makes
   * onCreate add the four flat preference files.
   */
  public boolean isUsingHeaders() {
    if (hasHeadersMethod != null
        && loadHeadersMethod != null) {
      try {
        // invoke returns an Object, and the cast unboxes the Boolean result of hasHeaders.
        return (boolean) hasHeadersMethod.invoke(this);
      } catch (final IllegalArgumentException
          | IllegalAccessException
          | InvocationTargetException ignored) {

      }
    }
    return false;
  }


  /**
   * Sets up each preference on the flat screen from stored values. It fills the dynamic
   * ListPreference entries (languages, accounts, stakes, backup locations) and sets summaries and
   * enabled states. Each block runs only when its key is found, so preferences not on this screen
   * are skipped. The same per-key rules also live in the listener and in PrefsFragment, so the
   * three copies must be kept in step.
   */
  public final void updatePreferenceSummaries() {
    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.appContext);

    final Preference notificationsHistoryPref = findPreference("prefs.list.powiadom");
    if (notificationsHistoryPref != null) {
      // Same summary and dependent-enable rules as the listener's "prefs.list.powiadom" case,
      // applied once for the stored value.
      notificationsHistoryPref.setSummary(sharedPref.getString("prefs.list.powiadom", getString(R.string.summaryPowiadomNigdy)));
      if (notificationsHistoryPref instanceof ListPreference) {
        final Preference soundPref = findPreference("prefs.list.powiadom_dzwiek");
        if (soundPref != null) {
          ListPreference notifyList = (ListPreference) notificationsHistoryPref;
          soundPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
        }

        final Preference vibrationPref = findPreference("prefs.list.powiadom_wibracja");
        if (vibrationPref != null) {
          ListPreference notifyList = (ListPreference) notificationsHistoryPref;
          vibrationPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
        }

        final Preference groupPref = findPreference("prefs.list.powiadom_grupuj");
        if (groupPref != null) {
          ListPreference notifyList = (ListPreference) notificationsHistoryPref;
          groupPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
        }

        final Preference ownServicePref = findPreference("prefs.list.powiadom_wlasny_push");
        if (ownServicePref != null) {
          ListPreference notifyList = (ListPreference) notificationsHistoryPref;
          ownServicePref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
        }
      }
    }

    // This runs after the block above and overrides the enabled state just set from the
    // notification list. In the end, the own-push item is enabled only when a device id is stored,
    // whatever notification choice is selected.
    final Preference ownPushServicePref = findPreference("prefs.list.powiadom_wlasny_push");
    if (ownPushServicePref != null) {
      ownPushServicePref.setEnabled(!TextUtils.isEmpty(CommonUtilities.getStoredDeviceId(this)));
    }

    final Preference crashReportsEmailPref = findPreference("acra.user.email");
    if (crashReportsEmailPref != null) {
      String crashReportsEmail = sharedPref.getString("acra.user.email", "");
      if (!TextUtils.isEmpty(crashReportsEmail)) {
        crashReportsEmailPref.setSummary(getString(R.string.kontaktEmailPomoc, crashReportsEmail));
      } else {
        crashReportsEmailPref.setSummary(getString(R.string.infoKontaktEmailPomoc));
      }
    }

    // Unlike the listener, this only sends false when there is no camera; when a camera is present
    // nothing is sent here and the OCR service state is left as it was.
    final Preference ocrEnabledPref = findPreference("gwl.ocr.enabled");
    if (ocrEnabledPref != null) {
      ocrEnabledPref.setEnabled(sharedPref.getBoolean("gwl.ocr.is_camera", false));

      // Bez aparatu OCR zostaje wyłączone
      if (!ocrEnabledPref.isEnabled()) {
        CommonUtilities.sendOcrEnabled(this.appContext, false);
      }

      final Preference ocrIntCamera = findPreference("gwl.ocr.camera.internal");
      if (ocrIntCamera != null) {
        ocrIntCamera.setEnabled(ocrEnabledPref.isEnabled());
      }
    }

    final Preference localePref = findPreference("internal.settings.locale");
    if(localePref != null) {
      // Display names and codes are built as parallel lists, and ListPreference pairs them by
      // index. So the Polish display name goes with the lang_polish code and the English display
      // name with the lang_nothing code. Adding a language means adding it to both lists at the
      // same position.
      if(localePref instanceof ListPreference) {
        List<String> languages = new ArrayList<>();
        languages.add(getString(R.string.settingsLocalePolish));
        languages.add(getString(R.string.settingsLocaleEnglish));
        CharSequence[] languagesDisplay = languages.toArray(new CharSequence[languages.size()]);
        ((ListPreference) localePref).setEntries(languagesDisplay);

        // The same list is cleared and reused for the codes, so the entries array built above
        // keeps its own copy of the display names.
        languages.clear();
        languages.add(CommonVariables.languageById.get(R.string.lang_polish));
        languages.add(CommonVariables.languageById.get(R.string.lang_nothing));
        CharSequence[] languageCodes = languages.toArray(new CharSequence[languages.size()]);
        ((ListPreference) localePref).setEntryValues(languageCodes);
      }

      String currentLocaleCode = sharedPref.getString("internal.settings.locale", CommonVariables.languageById.get(R.string.lang_polish));
      Integer localeId = CommonVariables.languageIdByCode.get(currentLocaleCode);

      if(localeId == null || localeId == 0) {
        localeId = R.string.settingsLocalePolish;
      }
      localePref.setSummary(getString(R.string.settingsLocaleCurrent, getString(localeId)));
    }

    final Preference accountPref = findPreference("internal.settings.account");
    if(accountPref != null) {
      // Set when the account list cannot be read, which leaves the preference disabled with the
      // permission summary.
      boolean espPermError = false;

      if(accountPref instanceof ListPreference) {
        List<String> emptyList = new ArrayList<>();
        // Starts as an empty list, so when listing throws a SecurityException the preference gets
        // zero entries instead of failing.
        List<String> accountList = emptyList;
        try {
          accountList = CommonUtilities.listGoogleAccounts(this.appContext);
        } catch(SecurityException e) {
          Log.e(LOG_TAG, e.getLocalizedMessage());
          espPermError = true;
        }

        // Entries and entry values are both the account names, so the stored value is the chosen
        // account name itself.
        CharSequence[] accountListDisplay = accountList.toArray(new CharSequence[accountList.size()]);
        ((ListPreference) accountPref).setEntries(accountListDisplay);
        ((ListPreference) accountPref).setEntryValues(accountListDisplay);
      }

      if(espPermError) {
        accountPref.setSummary(getString(R.string.settingsAccountListErrorPermission));
        accountPref.setEnabled(false);
      } else {
        // Offline, the account preference is disabled and says there is no network. Online, it is
        // enabled and shows the stored account name, or the not-selected text when the stored name
        // is "".
        boolean isOnline = NetworkUtil.isConnected(getApplicationContext());
        if (isOnline) {
          String linkedAccountName = CommonUtilities.getStoredAccount(this.appContext);
          if (!"".equals(linkedAccountName)) {

            accountPref.setSummary(getString(R.string.settingsSelectedAccount, linkedAccountName));
          } else {

            accountPref.setSummary(getString(R.string.prefBackupLocationAccountNotSelected));
          }
        } else {

          accountPref.setSummary(getString(R.string.settingsAccountChangeNoNetwork));
        }
        accountPref.setEnabled(isOnline);
      }
    }

    final Preference deviceIdPref = findPreference("internal.settings.device_id");
    if (deviceIdPref != null) {
      deviceIdPref.setTitle(getString(R.string.settingsDeviceId, CommonUtilities.getStoredDeviceId(this.appContext)));
    }

    final Preference multiMultiStawkaPref = findPreference("internal.settings.multimulti.stawka");
    if(multiMultiStawkaPref != null) {
      if(multiMultiStawkaPref instanceof ListPreference) {
        // Stakes come from the comma-separated stakeList of game record 3. A null value gives an
        // empty list. For example, "2,4,6" gives three entries whose values are the same strings.
        String stakeList = GlobalDAO.getGraById(getContentResolver(), 3L).stakeList;
        List<String> stakes = Arrays.asList(TextUtils.split(stakeList == null ? "" : stakeList, ","));
        CharSequence[] accountListDisplay = stakes.toArray(new CharSequence[stakes.size()]);
        ((ListPreference) multiMultiStawkaPref).setEntries(accountListDisplay);
        ((ListPreference) multiMultiStawkaPref).setEntryValues(accountListDisplay);
      }

      // The summary does not check whether the stored stake is still in the list just built; any
      // non-empty text is shown.
      String mmStawka = sharedPref.getString("internal.settings.multimulti.stawka", "");
      if (!"".equals(mmStawka)) {
        multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiStawka, mmStawka));
      } else {
        multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiAccountNotSelected));
      }
    }

    final Preference eksPensjaStawkaPref = findPreference("internal.settings.ekstrapensja.stawka");
    if(eksPensjaStawkaPref != null) {
      if(eksPensjaStawkaPref instanceof ListPreference) {
        // Same split as the Multi Multi block, but reading the stakeList of record 6L from
        // getGraById.
        String stakeList = GlobalDAO.getGraById(getContentResolver(), 6L).stakeList;
        List<String> stakes = Arrays.asList(TextUtils.split(stakeList == null ? "" : stakeList, ","));
        CharSequence[] accountListDisplay = stakes.toArray(new CharSequence[stakes.size()]);
        ((ListPreference) eksPensjaStawkaPref).setEntries(accountListDisplay);
        ((ListPreference) eksPensjaStawkaPref).setEntryValues(accountListDisplay);
      }
      String epStawka = sharedPref.getString("internal.settings.ekstrapensja.stawka", "");
      if (!"".equals(epStawka)) {
        eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaStawka, epStawka));
      } else {
        eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaAccountNotSelected));
      }
    }

    final Preference backupLocationPref = findPreference("internal.settings.backup_location");
    if(backupLocationPref != null) {
      // Without a subscription the backup location cannot be changed, and its summary shows the
      // prefBackupLocationAbout text instead of the current location.
      if(!CommonUtilities.isSubscribed(this.appContext, sharedPref)) {
        backupLocationPref.setEnabled(false);
        backupLocationPref.setSummary(R.string.prefBackupLocationAbout);
      } else {
        if(backupLocationPref instanceof ListPreference) {
          List<String> locations = new ArrayList<>();
          locations.add(getString(R.string.locLocalName));
          // Google Drive is offered only when an account name is stored. For example, with no
          // stored account the entries are just the local and Dropbox names, paired with the
          // storageNothing and dropbox values.
          boolean googleDriveAvailable =
              !TextUtils.isEmpty(CommonUtilities.getStoredAccount(this.appContext));
          if(googleDriveAvailable) {
            locations.add(getString(R.string.locGoogleDriveName));
          }
          locations.add(getString(R.string.locDropboxName));

          CharSequence[] locationsDisplay = locations.toArray(new CharSequence[locations.size()]);
          ((ListPreference) backupLocationPref).setEntries(locationsDisplay);

          // The values list must follow the same conditional order as the display list, so that
          // each display entry maps to the matching storage name.
          locations.clear();
          locations.add(CommonVariables.storageNameById.get(R.string.storageNothing));
          if (googleDriveAvailable) {
            locations.add(CommonVariables.storageNameById.get(R.string.googleDrive));
          }
          locations.add(CommonVariables.storageNameById.get(R.string.dropbox));

          CharSequence[] locationCodes = locations.toArray(new CharSequence[locations.size()]);
          ((ListPreference) backupLocationPref).setEntryValues(locationCodes);
        }

        String currentLocationName = sharedPref.getString("internal.settings.backup_location", CommonVariables.storageNameById.get(R.string.storageNothing));
        Integer currentLocationId = CommonVariables.storageIdByName.get(currentLocationName);

        // An unset location reads as the storageNothing name. If that name, or any unknown name,
        // maps to null or 0, the summary shows the local-storage label.
        if(currentLocationId == null || currentLocationId == 0) {
          currentLocationId = R.string.locLocalName;
        }
        backupLocationPref.setSummary(getString(R.string.prefBackupLocationCurrent, getString(currentLocationId)));
      }
    }

    // The four prize-threshold blocks follow the listener's shared case: a stored value is parsed
    // as a long and formatted, and an empty one shows the not-initialized text.
    final Preference prefPrizeGrEurojackpot = findPreference("prefs.list.powiadom_eurojackpot_kumulacja_wartosc");
    if(prefPrizeGrEurojackpot != null) {
      String prizeValue = sharedPref.getString("prefs.list.powiadom_eurojackpot_kumulacja_wartosc", "");
      if (!TextUtils.isEmpty(prizeValue)) {
        prefPrizeGrEurojackpot.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
      } else {
        prefPrizeGrEurojackpot.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
      }
    }

    final Preference prefPrizeGrJoker = findPreference("prefs.list.powiadom_joker_kumulacja_wartosc");
    if(prefPrizeGrJoker != null) {
      String prizeValue = sharedPref.getString("prefs.list.powiadom_joker_kumulacja_wartosc", "");
      if (!TextUtils.isEmpty(prizeValue)) {
        prefPrizeGrJoker.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
      } else {
        prefPrizeGrJoker.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
      }
    }

    final Preference prefPrizeGrLotto = findPreference("prefs.list.powiadom_lotto_kumulacja_wartosc");
    if(prefPrizeGrLotto != null) {
      String prizeValue = sharedPref.getString("prefs.list.powiadom_lotto_kumulacja_wartosc", "");
      if (!TextUtils.isEmpty(prizeValue)) {
        prefPrizeGrLotto.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
      } else {
        prefPrizeGrLotto.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
      }
    }

    final Preference prefPrizeGrMulti = findPreference("prefs.list.powiadom_multi_kumulacja_wartosc");
    if(prefPrizeGrMulti != null) {
      String prizeValue = sharedPref.getString("prefs.list.powiadom_multi_kumulacja_wartosc", "");
      if (!TextUtils.isEmpty(prizeValue)) {
        prefPrizeGrMulti.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
      } else {
        prefPrizeGrMulti.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
      }
    }
  }

  /**
   * Removes the stored Dropbox token key. apply updates the in-memory preferences at once and
   * writes to disk in the background, so a later getAccessToken call no longer finds the removed
   * token.
   */
  public static void removeDropboxToken(final SharedPreferences sharedPreferences) {
    sharedPreferences.edit().remove("prefs.dbx.tkn").apply();
  }

  /**
   * Name used by both change handlers; it delegates to removeDropboxToken with no extra steps.
   */
  public static void resetDropboxToken(final SharedPreferences sharedPreferences) {
    removeDropboxToken(sharedPreferences);
  }

  /**
   * Reads the Dropbox token from the default preferences and, when none is stored, starts Dropbox
   * authorization from the given activity. Any exception, including the one thrown on purpose for
   * null preferences, is logged as a warning and resets the backup location to the storageNothing
   * name. A failed Dropbox setup therefore does not leave Dropbox selected.
   */
  public static void ensureDropboxAuth(Activity activity) {
    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    try {
      if (sharedPref != null) {
        String authToken = DropboxUtils.getAccessToken(sharedPref);
        if (authToken == null) {
          DropboxUtils.startAuth(activity);
        }
      } else {
        // Throwing here sends the null-preferences case through the same catch block as other
        // failures; its second step is skipped again because sharedPref is null.
        throw new Exception("SharedPreferences is NULL !!!");
      }
    } catch (Exception e) {
      Log.w(LOG_TAG, e.getLocalizedMessage());

      if (sharedPref != null) {
        // If the value actually changes, this write notifies any registered change listener for
        // the key, which then runs the backup-location case again for the reset value.
        sharedPref.edit().putString(
            "internal.settings.backup_location",
            CommonVariables.storageNameById.get(R.string.storageNothing)).apply();
      }
    }
  }

  /**
   * Returns the activity's stored application context; it is null if called before that activity's
   * onCreate.
   */
  public static Context getSettingsContext(final ActivitySettings activitySettings) {
    return activitySettings.appContext;
  }

  /**
   * Zapewnia dostęp do konta na Google Drive.
   *
   * @param activity
   *          Aktywność, z której następuje wywołanie metody.
   */
  public static void ensureGoogleDriveAccount(final Activity activity) {
    // Entry point used by both change handlers when Google Drive is selected; all of the work
    // happens in chooseGoogleDriveAccount.
    chooseGoogleDriveAccount(activity);
  }

  /**
   * Gdy nie ma zapisanego konta Google, uruchamia wybór konta; w przeciwnym
   * razie przygotowuje Google Drive dla zapisanego konta.
   *
   * @param activity
   *          Aktywność
   */
  public static void chooseGoogleDriveAccount(final Activity activity) {
    try {
      String preselectedAccountName =
          CommonUtilities.getPrimaryGoogleAccount(activity.getApplicationContext());
      GoogleAccountCredential credential = GoogleDriveUtils.getCredential(activity, preselectedAccountName);

      // An empty primary account opens the credential's account chooser, and its result reaches
      // onActivityResult under code 5555, which stores the account and calls tryGoogleDriveSetup.
      // A known account goes straight to setup. A SecurityException is logged and nothing starts.
      if (TextUtils.isEmpty(preselectedAccountName)) {
        activity.startActivityForResult(credential.newChooseAccountIntent(), 5555);
      } else {
        tryGoogleDriveSetup(activity, preselectedAccountName);
      }
    } catch (SecurityException e) {
      Log.e(LOG_TAG, e.getLocalizedMessage());
    }
  }

  /**
   * Starts the Drive folder task only when the device reports a connection and Google Play
   * services are available. Otherwise it returns with no feedback, so the chosen account stays
   * stored but the folder is not created.
   */
  public static void tryGoogleDriveSetup(final Activity activity, final String accountName) {
    Context appCtx = activity.getApplicationContext();
    if(NetworkUtil.getConnectivityStatus(appCtx) != NetworkUtil.TYPE_NOT_CONNECTED
        && CommonUtilities.isGooglePlayAvailable(appCtx)) {

      new TryGoogleDriveAsyncTask(activity, accountName)
          .execute();
    }
  }

  public static String getLogTag() {
    return LOG_TAG;
  }

  /**
   * Creates the app's folder on Google Drive off the main thread. The result is only logged,
   * except when Drive asks the user to authorize, in which case the authorization screen is opened
   * with code 5555.
   */
  private static class TryGoogleDriveAsyncTask
      extends AsyncTask<Void, Void, Boolean> {

    /**
     * Application context, captured only while the activity is alive; null makes doInBackground
     * return false straight away.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    public Context appContext;

    /**
     * Held weakly so a running task does not keep a closed activity in memory; it is checked for
     * null and for isFinishing before each use.
     */
    @NonNull
    public WeakReference<Activity> activityRef;

    /**
     * Passed as is to GoogleDriveUtils.getCredential and may be null.
     */
    @Nullable
    public String accountName;

    public TryGoogleDriveAsyncTask(Activity activity, @Nullable String accountName) {
      this.activityRef = new WeakReference<>(activity);
      // When the activity is already finishing, appContext stays null and the task will do
      // nothing.
      if(this.activityRef.get() != null &&
          !this.activityRef.get().isFinishing()) {

        appContext = activity.getApplicationContext();
      }

      this.accountName = accountName;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
      // Starts as false and becomes true only after the folder path call returns without an
      // exception.
      Boolean onSuccess = false;

      if(appContext == null) {
        return onSuccess;
      }

      GoogleAccountCredential credential = null;
      try {
        credential = GoogleDriveUtils.getCredential(appContext, accountName);
        // The Drive client uses the plain java.net HTTP transport and Gson JSON, and reports the
        // app_name string as its application name.
        Drive service = new Drive.Builder(new NetHttpTransport(),
            GsonFactory.getDefaultInstance(), credential).setApplicationName(
            appContext.getString(
                R.string.app_name)).build();
        // The path has a single element, so ensureFolderPath works with one folder named after
        // app_name.
        GoogleDriveUtils.ensureFolderPath(
            service,
            new String[]{appContext.getString(R.string.app_name)});
        onSuccess = true;
      } catch (UserRecoverableAuthIOException e) {
        if(e.getLocalizedMessage() != null) {
          Log.w(getLogTag(), e.getLocalizedMessage());
        }

        try {
          if(activityRef.get() != null
              && !activityRef.get().isFinishing()) {
            activityRef
                .get()
                .startActivityForResult(e.getIntent(), 5555);
          }
        } catch (ActivityNotFoundException ignored) {

        }
      } catch (IllegalArgumentException e) {
        if(e.getLocalizedMessage() != null) {
          Log.w(getLogTag(), e.getLocalizedMessage());
        }
      } catch (IOException e) {
        if(e.getLocalizedMessage() != null) {
          Log.w(getLogTag(), e.getLocalizedMessage());
        }
      }
      return onSuccess;
    }

    @Override
    public void onPostExecute(Boolean bool) {
      if (Log.isLoggable(getLogTag(), Log.INFO)) {
        Log.i(getLogTag(), "Utworzenie katalogu na Google Drive " + (bool ? "" : "NIE ") + "powiodło się!");
      }
    }
  }

  /**
   * One header page. It loads the XML named in its "pref-resource" argument, replays its change
   * handler for each known key to set up the page, then fills the dynamic list entries and
   * summaries. Like the activity, it registers itself as a listener in onResume and removes itself
   * in onPause.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class PrefsFragment
      extends PreferenceFragment
      implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);

      if (getActivity() != null) {
        final Context context = getActivity().getApplicationContext();
        if (context != null) {
          final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
          if (getArguments() != null) {
            // The argument is a resource name resolved in the app package's xml type; for example
            // "app_prefs_cat1" would resolve to R.xml.app_prefs_cat1. Without arguments nothing is
            // loaded or replayed, and the lookups below find nothing.
            addPreferencesFromResource(context.getResources().getIdentifier(getArguments().getString("pref-resource"), "xml", context.getPackageName()));
            // Each call replays the change handler to initialize this screen, and the replays have
            // side effects. "prefs.list.powiadom_kupon_wygasl" cancels and reschedules the job.
            // The own-push key may start or stop PushService. The backup location may start
            // Dropbox authorization or Google account selection. Every replay asks Android for a
            // backup; keys not in the switch, such as "prefs.list.powiadom_kumulacja", do nothing else.
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_wlasny_push");
            this.onSharedPreferenceChanged(sharedPref, "acra.user.email");
            this.onSharedPreferenceChanged(sharedPref, "gwl.ocr.enabled");
            this.onSharedPreferenceChanged(sharedPref, "internal.settings.backup_location");
            this.onSharedPreferenceChanged(sharedPref, "internal.settings.locale");
            this.onSharedPreferenceChanged(sharedPref, "internal.settings.account");
            this.onSharedPreferenceChanged(sharedPref, "internal.settings.multimulti.stawka");
            this.onSharedPreferenceChanged(sharedPref, "internal.settings.ekstrapensja.stawka");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_kumulacja");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_lotto_kumulacja_wartosc");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_multi_kumulacja_wartosc");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_joker_kumulacja_wartosc");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_eurojackpot_kumulacja_wartosc");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_kupon_wygasl");
            this.onSharedPreferenceChanged(sharedPref, "prefs.list.powiadom_lockscreen");
          }


          // The result is cast straight to ListPreference, so every XML this fragment loads must
          // declare this key, and the other keys cast the same way below, as a ListPreference.
          final ListPreference settingsLocalePref = (ListPreference) findPreference("internal.settings.locale");
          if(settingsLocalePref != null) {
            List<String> languages = new ArrayList<>();
            languages.add(getString(R.string.settingsLocalePolish));
            languages.add(getString(R.string.settingsLocaleEnglish));
            // Display names and codes are parallel lists matched by index, as in
            // updatePreferenceSummaries; both must change together.
            CharSequence[] languagesDisplay = languages.toArray(new CharSequence[languages.size()]);
            settingsLocalePref.setEntries(languagesDisplay);

            languages.clear();
            languages.add(CommonVariables.languageById.get(R.string.lang_polish));
            languages.add(CommonVariables.languageById.get(R.string.lang_nothing));
            CharSequence[] languageCodes = languages.toArray(new CharSequence[languages.size()]);
            settingsLocalePref.setEntryValues(languageCodes);

            String currentLocaleCode = sharedPref.getString("internal.settings.locale", CommonVariables.languageById.get(R.string.lang_polish));
            Integer localeId = CommonVariables.languageIdByCode.get(currentLocaleCode);

            if(localeId == null || localeId == 0) {
              localeId = R.string.settingsLocalePolish;
            }
            settingsLocalePref.setSummary(getString(R.string.settingsLocaleCurrent, getString(localeId)));
          }

          final ListPreference settingsAccountPref = (ListPreference) findPreference("internal.settings.account");
          if(settingsAccountPref != null) {
            List<String> accountList = new ArrayList<>();
            boolean espPermError = false;
            try {
              // The list is replaced only on success; on a SecurityException it stays empty, the
              // preference gets no entries and it is disabled below.
              accountList = CommonUtilities.listGoogleAccounts(context);

              // On API 26 and higher, an empty account list opens the app's account picker, but
              // only while the hosting activity is not finishing; on older versions nothing is
              // shown.
              if (accountList.size() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  if(getActivity() != null
                      && !getActivity().isFinishing()) {
                    CommonUtilities.pickGoogleAccount(getActivity());
                  }
                }
              }
            } catch (SecurityException e) {
              Log.e(ActivitySettings.getLogTag(), e.getLocalizedMessage());
              espPermError = true;
            }

            // Entries and values are both the account names, so the stored value is the chosen
            // name itself.
            CharSequence[] accountListDisplay = accountList.toArray(new CharSequence[accountList.size()]);
            settingsAccountPref.setEntries(accountListDisplay);
            settingsAccountPref.setEntryValues(accountListDisplay);

            if(espPermError) {
              settingsAccountPref.setSummary(getString(R.string.settingsAccountListErrorPermission));
              settingsAccountPref.setEnabled(false);
            } else {
              // Offline, the preference is disabled with the no-network summary. Online, it is
              // enabled and shows the stored account or the not-selected text.
              boolean isOnline = NetworkUtil.isConnected(getActivity());
              if (isOnline) {
                String linkedAccountName = CommonUtilities.getStoredAccount(getActivity());
                if (!"".equals(linkedAccountName)) {

                  settingsAccountPref.setSummary(getString(R.string.settingsSelectedAccount, linkedAccountName));
                } else {

                  settingsAccountPref.setSummary(getString(R.string.prefBackupLocationAccountNotSelected));
                }
              } else {

                settingsAccountPref.setSummary(getString(R.string.settingsAccountChangeNoNetwork));
              }

              settingsAccountPref.setEnabled(isOnline);
            }
          }

          final Preference deviceIdPref = findPreference("internal.settings.device_id");
          if (deviceIdPref != null) {
            // The title shows the stored device id, read through the application context.
            deviceIdPref.setTitle(getString(R.string.settingsDeviceId, CommonUtilities.getStoredDeviceId(context)));
          }

          final ListPreference settingsMMPref = (ListPreference) findPreference("internal.settings.multimulti.stawka");
          if(settingsMMPref != null) {
            // The stakes come from the comma-separated stakeList of record 3L, and a null list
            // gives zero entries. For example, "2,4,6" gives three entries whose values are the
            // same strings.
            String stakeList = GlobalDAO.getGraById(getActivity().getContentResolver(), 3L).stakeList;
            List<String> stakes = Arrays.asList(TextUtils.split(stakeList == null ? "" : stakeList, ","));
            CharSequence[] accountListDisplay = stakes.toArray(new CharSequence[stakes.size()]);
            settingsMMPref.setEntries(accountListDisplay);
            settingsMMPref.setEntryValues(accountListDisplay);

            String mmStawka = sharedPref.getString("internal.settings.multimulti.stawka", "");
            if (!"".equals(mmStawka)) {
              settingsMMPref.setSummary(getString(R.string.settingsMultiMultiStawka, mmStawka));
            } else {
              settingsMMPref.setSummary(getString(R.string.settingsMultiMultiAccountNotSelected));
            }
          }

          final ListPreference settingsEPPref = (ListPreference) findPreference("internal.settings.ekstrapensja.stawka");
          if(settingsEPPref != null) {
            // Same split as the Multi Multi block, reading record 6L.
            String stakeList = GlobalDAO.getGraById(getActivity().getContentResolver(), 6L).stakeList;
            List<String> stakes = Arrays.asList(TextUtils.split(stakeList == null ? "" : stakeList, ","));
            CharSequence[] accountListDisplay = stakes.toArray(new CharSequence[stakes.size()]);
            settingsEPPref.setEntries(accountListDisplay);
            settingsEPPref.setEntryValues(accountListDisplay);

            String epStawka = sharedPref.getString("internal.settings.ekstrapensja.stawka", "");
            if (!"".equals(epStawka)) {
              settingsEPPref.setSummary(getString(R.string.settingsEksPensjaStawka, epStawka));
            } else {
              settingsEPPref.setSummary(getString(R.string.settingsEksPensjaAccountNotSelected));
            }
          }

          final ListPreference settingsBackupLoc = (ListPreference) findPreference("internal.settings.backup_location");
          if(settingsBackupLoc != null) {
            // Without a subscription the location cannot be changed and shows the about text.
            if(!CommonUtilities.isSubscribed(context, sharedPref)) {
              settingsBackupLoc.setEnabled(false);
              settingsBackupLoc.setSummary(R.string.prefBackupLocationAbout);
            } else {
              // Unlike the activity, this page always offers Google Drive, even with no stored
              // account; choosing it then goes through chooseGoogleDriveAccount, which may open
              // the account chooser.
              List<String> locations = new ArrayList<>();
              locations.add(getString(R.string.locLocalName));
              locations.add(getString(R.string.locGoogleDriveName));
              locations.add(getString(R.string.locDropboxName));
              CharSequence[] locationsDisplay = locations.toArray(new CharSequence[locations.size()]);
              settingsBackupLoc.setEntries(locationsDisplay);

              locations.clear();
              locations.add(CommonVariables.storageNameById.get(R.string.storageNothing));
              locations.add(CommonVariables.storageNameById.get(R.string.googleDrive));
              locations.add(CommonVariables.storageNameById.get(R.string.dropbox));

              CharSequence[] locationCodes = locations.toArray(new CharSequence[locations.size()]);
              settingsBackupLoc.setEntryValues(locationCodes);

              String currentLocationName = sharedPref.getString("internal.settings.backup_location", CommonVariables.storageNameById.get(R.string.storageNothing));
              Integer currentLocationId = CommonVariables.storageIdByName.get(currentLocationName);

              // An unknown name, or one that maps to 0, shows the local-storage label.
              if(currentLocationId == null || currentLocationId == 0) {
                currentLocationId = R.string.locLocalName;
              }
              settingsBackupLoc.setSummary(getString(R.string.prefBackupLocationCurrent, getString(currentLocationId)));
            }
          }

          final Preference lottoKumPrizeGr = findPreference("prefs.list.powiadom_lotto_kumulacja_wartosc");
          if(lottoKumPrizeGr != null) {
            String prizeValue = sharedPref.getString("prefs.list.powiadom_lotto_kumulacja_wartosc", "");
            if (!TextUtils.isEmpty(prizeValue)) {
              lottoKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
            } else {
              lottoKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
            }

            // For an EditTextPreference, input is capped at 8 characters, e.g. at most "99999999",
            // which stays well within the long range that Long.valueOf needs when the summary is
            // built.
            if (lottoKumPrizeGr instanceof EditTextPreference) {
              ((EditTextPreference) lottoKumPrizeGr).getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
            }
          }

          final Preference multiKumPrizeGr = findPreference("prefs.list.powiadom_multi_kumulacja_wartosc");
          if(multiKumPrizeGr != null) {
            String prizeValue = sharedPref.getString("prefs.list.powiadom_multi_kumulacja_wartosc", "");
            if (!TextUtils.isEmpty(prizeValue)) {
              multiKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
            } else {
              multiKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
            }

            // Same 8-character cap as the Lotto threshold.
            if (multiKumPrizeGr instanceof EditTextPreference) {
              ((EditTextPreference) multiKumPrizeGr).getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
            }
          }

          final Preference jokerKumPrizeGr = findPreference("prefs.list.powiadom_joker_kumulacja_wartosc");
          if(jokerKumPrizeGr != null) {
            String prizeValue = sharedPref.getString("prefs.list.powiadom_joker_kumulacja_wartosc", "");
            if (!TextUtils.isEmpty(prizeValue)) {
              jokerKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
            } else {
              jokerKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
            }

            // Same 8-character cap as the Lotto threshold.
            if (jokerKumPrizeGr instanceof EditTextPreference) {
              ((EditTextPreference) jokerKumPrizeGr).getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
            }
          }

          final Preference eurojackpotKumPrizeGr = findPreference("prefs.list.powiadom_eurojackpot_kumulacja_wartosc");
          if(eurojackpotKumPrizeGr != null) {
            String prizeValue = sharedPref.getString("prefs.list.powiadom_eurojackpot_kumulacja_wartosc", "");
            if (!TextUtils.isEmpty(prizeValue)) {
              eurojackpotKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
            } else {
              eurojackpotKumPrizeGr.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
            }

            // The Eurojackpot threshold allows 10 characters instead of 8, e.g. up to
            // "9999999999", which still fits in a long.
            if (eurojackpotKumPrizeGr instanceof EditTextPreference) {
              ((EditTextPreference) eurojackpotKumPrizeGr).getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
            }
          }
        }
      }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Only the horizontal padding of the list and its parent is removed; their top and bottom
      // padding is kept. The code expects the inflated view to contain a ListView with the id
      // android.R.id.list.
      View v = super.onCreateView(inflater, container, savedInstanceState);

      if (v != null) {
        ListView lv = (ListView) v.findViewById(android.R.id.list);
        lv.setPadding(0,lv.getPaddingTop(),0,lv.getPaddingBottom());

        ViewGroup parent = (ViewGroup) lv.getParent();
        parent.setPadding(0,parent.getPaddingTop(),0,parent.getPaddingBottom());
      }
      return v;
    }

    @Override
    public void onPause() {
      super.onPause();

      // Removes this fragment as a listener on the same preferences it registered on in onResume.
      if (getPreferenceScreen() != null) {
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
          sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      // Registers the fragment itself as the listener; the replays in onCreate have already set up
      // the page for the stored values.
      if (getPreferenceScreen() != null) {
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
          sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
      }
    }

    /**
     * Called both by SharedPreferences on real changes and directly from onCreate for the initial
     * replay. It keeps summaries and enabled states in line with stored values, and for some keys
     * it also starts services, schedules jobs or begins backup-location setup.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPref, final String key) {
      // When the fragment is not attached, context stays null: no backup request is made, the
      // own-push enabled state is not recomputed and no OCR state is sent.
      Context context = null;
      if(getActivity() != null) {
        context = getActivity().getApplicationContext();
        // Android schedules a backup of the settings (AppBackupAgent) after each change.
        new BackupManager(context).dataChanged();
      }

      switch (key) {
        case "prefs.list.powiadom":
          final Preference notificationsHistoryPref = findPreference(key);
          if (notificationsHistoryPref != null) {
            notificationsHistoryPref.setSummary(sharedPref.getString(key, getString(R.string.summaryPowiadomNigdy)));
            if (notificationsHistoryPref instanceof ListPreference) {
              final Preference soundPref = findPreference("prefs.list.powiadom_dzwiek");
              if (soundPref != null) {
                ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                soundPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
              }

              final Preference vibrationPref = findPreference("prefs.list.powiadom_wibracja");
              if (vibrationPref != null) {
                ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                vibrationPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
              }

              final Preference groupPref = findPreference("prefs.list.powiadom_grupuj");
              if (groupPref != null) {
                ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                groupPref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
              }

              final Preference ownServicePref = findPreference("prefs.list.powiadom_wlasny_push");
              if (ownServicePref != null) {
                ListPreference notifyList = (ListPreference) notificationsHistoryPref;
                ownServicePref.setEnabled(notifyList.findIndexOfValue(notifyList.getValue()) != 0);
              }
            }
          }
          break;
        case "prefs.list.powiadom_wlasny_push":
          final Preference ownPushServicePref = findPreference(key);
          if (ownPushServicePref != null) {
            if(context != null) {
              // The preference is enabled only when a device id is stored, and only recomputed
              // when a context exists.
              ownPushServicePref.setEnabled(!TextUtils.isEmpty(CommonUtilities.getStoredDeviceId(context)));
            }
            // This uses the enabled state just computed, or the previous one when context was
            // null. A disabled own-push option neither starts nor stops PushService.
            if (ownPushServicePref.isEnabled()) {
              if(NetworkUtil.isConnected(getActivity())) {

                if (sharedPref.getBoolean(key, false)) {
                  // Uruchom usługę push
                  getActivity().startService(new Intent(getActivity(), PushService.class));
                  NetworkChangeReceiver.enableReceiver(getActivity());
                } else {
                  // Zatrzymaj usługę push, jeśli działa
                  if (CommonUtilities.isPushServiceRunning(getActivity())) {
                    getActivity().stopService(new Intent(getActivity(), PushService.class));
                  }
                }

              } else {

                // Offline with the option on, only NetworkChangeReceiver is enabled and the
                // service is not started; offline with it off, nothing happens.
                if (sharedPref.getBoolean(key, false)) {
                  NetworkChangeReceiver.enableReceiver(getActivity());
                }
              }
            }
          }
          break;
        case "prefs.list.powiadom_kupon_wygasl":
          final Preference notifyCouponPref = findPreference(key);
          if (notifyCouponPref != null) {
            // The job is always cancelled first and scheduled again only while the stored boolean
            // is true; an unset key reads as false.
            AlarmKuponSyncJob.cancelJob();
            if(sharedPref.getBoolean(key, false)) {
              AlarmKuponSyncJob.scheduleJob();
            }
          }
          break;
        case "acra.user.email":
          final Preference crashReportsEmailPref = findPreference(key);
          if (crashReportsEmailPref != null) {
            String crashReportsEmail = sharedPref.getString(key, "");
            if (!TextUtils.isEmpty(crashReportsEmail)) {
              crashReportsEmailPref.setSummary(getString(R.string.kontaktEmailPomoc, crashReportsEmail));
            } else {
              crashReportsEmailPref.setSummary(getString(R.string.infoKontaktEmailPomoc));
            }
          }
          break;
        case "gwl.ocr.enabled":
          final Preference ocrEnabledPref = findPreference(key);
          if (ocrEnabledPref != null) {
            // OCR can be switched on only when the camera flag is true; the internal-camera option
            // follows that enabled state.
            ocrEnabledPref.setEnabled(sharedPref.getBoolean("gwl.ocr.is_camera", false));

            // Bez aparatu OCR zostaje wyłączone
            if (context != null) {
              CommonUtilities.sendOcrEnabled(context, ocrEnabledPref.isEnabled() && sharedPref.getBoolean(key, false));
            }

            final Preference ocrIntCamera = findPreference("gwl.ocr.camera.internal");
            if (ocrIntCamera != null) {
              ocrIntCamera.setEnabled(ocrEnabledPref.isEnabled());
            }
          } else if (context != null) {
            CommonUtilities.sendOcrEnabled(context, sharedPref.getBoolean("gwl.ocr.is_camera", false) && sharedPref.getBoolean(key, false));
          }
          break;
        case "internal.settings.locale":
          final Preference localePref = findPreference(key);
          if (localePref != null) {
            // An unknown code, or one that maps to 0, falls back to the Polish label, as in the
            // activity.
            String currentLocaleCode = sharedPref.getString(key, CommonVariables.languageById.get(R.string.lang_polish));
            Integer localeId = CommonVariables.languageIdByCode.get(currentLocaleCode);

            if(localeId == null || localeId == 0) {
              localeId = R.string.settingsLocalePolish;
            }
            localePref.setSummary(getString(R.string.settingsLocaleCurrent, getString(localeId)));
          }
          break;
        case "internal.settings.account":
          final Preference accountPref = findPreference(key);
          if (accountPref != null) {
            String linkedAccountName = sharedPref.getString(key, "");
            Log.d(ActivitySettings.getLogTag(), "Konto powiązane: " + linkedAccountName);

            // Each non-empty account name runs a new AccountChangeAsyncTask, including the replay
            // in onCreate; an empty one only shows the not-selected text.
            if (!TextUtils.isEmpty(linkedAccountName)) {
              accountPref.setSummary(getString(R.string.settingsSelectedAccount, linkedAccountName));
              new AccountChangeAsyncTask(getActivity().getApplicationContext()).execute(linkedAccountName);
            } else {

              accountPref.setSummary(getString(R.string.prefBackupLocationAccountNotSelected));
            }
          }
          break;
        case "internal.settings.backup_location":
          final Preference backupLocationPref = findPreference(key);
          if (backupLocationPref != null) {
            // An unset location reads as the storageNothing name. A name missing from
            // storageIdByName gives null, and then nothing below runs.
            Integer currentLocationId = CommonVariables.storageIdByName.get(sharedPref.getString(key, CommonVariables.storageNameById.get(R.string.storageNothing)));

            if(currentLocationId != null) {
              // For Dropbox, authorization is started or reused. For Google Drive, an account is
              // ensured and the Dropbox token is removed. Any other mapped location only removes
              // the token. Because onCreate replays this key, opening a page that holds this
              // preference repeats this setup.
              if (R.string.dropbox == currentLocationId) {
                initBackupLocation(getActivity());
              }
              else if(R.string.googleDrive == currentLocationId) {
                ensureGoogleDriveAccount(getActivity());
                resetDropboxToken(sharedPref);
              }
              else {
                resetDropboxToken(sharedPref);
              }
              backupLocationPref.setSummary(getString(R.string.prefBackupLocationCurrent, getString(currentLocationId)));
            }
          }
          break;
        case "internal.settings.device_id":
          final Preference deviceIdPref = findPreference(key);
          if (deviceIdPref != null) {
            // The stored device id is inserted into the title through the settingsDeviceId format
            // string.
            deviceIdPref.setTitle(getString(R.string.settingsDeviceId, CommonUtilities.getStoredDeviceId(context)));
          }
          break;
        case "internal.settings.multimulti.stawka":
          final Preference multiMultiStawkaPref = findPreference(key);
          if(multiMultiStawkaPref != null) {
            String mmStawka = sharedPref.getString(key, "");
            Log.d(ActivitySettings.getLogTag(), "Domyślna stawka w Multi Multi: " + mmStawka);
            // An empty stake shows the not-selected text; any other stored text is shown as it is.
            if (!TextUtils.isEmpty(mmStawka)) {
              multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiStawka, mmStawka));
            } else {
              multiMultiStawkaPref.setSummary(getString(R.string.settingsMultiMultiAccountNotSelected));
            }
          }
          break;
        case "internal.settings.ekstrapensja.stawka":
          final Preference eksPensjaStawkaPref = findPreference(key);
          if(eksPensjaStawkaPref != null) {
            String epStawka = sharedPref.getString(key, "");
            Log.d(ActivitySettings.getLogTag(), "Domyślna stawka w Ekstra Pensji: " + epStawka);
            // Same rule as the Multi Multi stake: empty shows the not-selected text, anything else
            // is shown as it is.
            if (!TextUtils.isEmpty(epStawka)) {
              eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaStawka, epStawka));
            } else {
              eksPensjaStawkaPref.setSummary(getString(R.string.settingsEksPensjaAccountNotSelected));
            }
          }
          break;
        case "prefs.list.powiadom_lotto_kumulacja_wartosc":
        case "prefs.list.powiadom_multi_kumulacja_wartosc":
        case "prefs.list.powiadom_joker_kumulacja_wartosc":
        case "prefs.list.powiadom_eurojackpot_kumulacja_wartosc":
          // The four prize-threshold keys share this case. A non-empty value must parse with
          // Long.valueOf before decimalFormat formats it for the summary; an empty value shows the
          // not-initialized text.
          final Preference prizeGreaterThanPref = findPreference(key);
          if (prizeGreaterThanPref != null) {
            String prizeValue = sharedPref.getString(key, "");
            if (!TextUtils.isEmpty(prizeValue)) {
              prizeGreaterThanPref.setSummary(getString(R.string.prizeGreaterThanCurrent, CommonVariables.decimalFormat.format(Long.valueOf(prizeValue))));
            } else {
              prizeGreaterThanPref.setSummary(getString(R.string.prizeGreaterThanCurrentNotInitialized));
            }
          }
          break;
        case "prefs.list.powiadom_lockscreen":
          final Preference beforeLockPref = findPreference(key);
          if (beforeLockPref != null) {
            // Enabled only on API level 21 (LOLLIPOP) or higher; the stored value is left as it
            // is.
            beforeLockPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
          }
          break;
      }
    }
  }
}
