package com.pl.kstelm.gramwlotka.settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.ActivitySettings;
import com.pl.kstelm.gramwlotka.TestSupport;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.DropboxClientFactory;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Opening the settings screens, trusting the stand-ins' test CA, and building backup archives. */
final class SettingsSupport {
    private SettingsSupport() {
    }

    /** The settings screen last opened, to pause and resume it as leaving it and coming back would. */
    static ActivityController<ActivitySettings> lastSettings;

    /** The settings screen (its header list) as ActivityMain's menu opens it. */
    static ActivitySettings openSettings(ActivityMain main) {
        main.onOptionsItemSelected(new RoboMenuItem(ActivityMain.MENU_SETTINGS));
        Intent intent = shadowOf(main).getNextStartedActivity();
        lastSettings = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
        TestSupport.settle();
        return lastSettings.get();
    }

    /** The screen of one header (0..3): the settings opened from the menu, the header tapped. */
    static PreferenceFragment openHeader(ActivityMain main, int index) {
        ActivitySettings settings = openSettings(main);
        settings.getListView().performItemClick(null, index, index);
        TestSupport.settle();
        for (Fragment f : settings.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        throw new AssertionError("no preference fragment");
    }

    @SuppressWarnings("unchecked")
    static <T extends Preference> T pref(PreferenceFragment screen, String key) {
        T p = (T) screen.findPreference(key);
        assertNotNull(key, p);
        return p;
    }

    /** Forgets the per-process state the app keeps in statics, as a new process would. */
    static void forgetProcess() {
        if (MySQLiteHelper.instance != null) MySQLiteHelper.instance.close();
        MySQLiteHelper.instance = null;
        DropboxClientFactory.client = null;
        com.dropbox.core.android.AuthActivity.result = null;
    }

    private static SSLSocketFactory savedFactory;
    private static String savedStore, savedType, savedPassword;
    private static File dropboxRoots;

    /**
     * On this host the stand-ins' test CA (stubs/tls/ca.pem) is trusted while a test class runs:
     * by the platform, which the Drive client (HttpsURLConnection) uses, and by the Dropbox SDK,
     * which trusts only the roots of its resource com/dropbox/core/trusted-certs.raw (each root as
     * a 2-byte length and its DER, then a length 0), read from the test classes before the SDK's own.
     */
    static void trustTestCa() throws Exception {
        Certificate ca = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/tls/ca.pem"))));
        byte[] der = ca.getEncoded();
        File ownClass = new File(SettingsSupport.class.getResource("SettingsSupport.class").toURI());
        dropboxRoots = new File(ownClass.getPath().replace(SettingsSupport.class.getName().replace('.', File.separatorChar) + ".class",
                "com/dropbox/core/trusted-certs.raw"));
        dropboxRoots.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dropboxRoots)) {
            out.write(new byte[]{(byte) (der.length >> 8), (byte) der.length});
            out.write(der);
            out.write(new byte[]{0, 0});
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca);
        File store = File.createTempFile("settings-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            ks.store(out, "stand-in".toCharArray());
        }
        savedStore = System.getProperty("javax.net.ssl.trustStore");
        savedType = System.getProperty("javax.net.ssl.trustStoreType");
        savedPassword = System.getProperty("javax.net.ssl.trustStorePassword");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    static void untrustTestCa() {
        if (dropboxRoots != null) dropboxRoots.delete();
        restore("javax.net.ssl.trustStore", savedStore);
        restore("javax.net.ssl.trustStoreType", savedType);
        restore("javax.net.ssl.trustStorePassword", savedPassword);
        if (savedFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /**
     * A backup archive as RestoreAsyncTask reads it: prefs.csv and db.csv, encrypted with the
     * password the app itself decodes (asked of the app at run time, kept in memory only).
     */
    static byte[] backupZip(String prefsCsv, String dbCsv) throws Exception {
        return backupZip(prefsCsv, dbCsv, "db.csv");
    }

    static byte[] backupZip(String prefsCsv, String dbCsv, String dbName) throws Exception {
        return backupZip(prefsCsv, dbCsv, dbName, CommonUtilities.decodeText(CommonVariables.codeTableD).toCharArray());
    }

    /** An archive with db.csv under another name (or left out when null) or another password. */
    static byte[] backupZip(String prefsCsv, String dbCsv, String dbName, char[] password) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password)) {
            for (String[] entry : new String[][]{{"prefs.csv", prefsCsv}, {dbName, dbCsv}}) {
                if (entry[1] == null) continue;
                ZipParameters p = new ZipParameters();
                p.setFileNameInZip(entry[0]);
                p.setEncryptFiles(true);
                p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                zip.putNextEntry(p);
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
