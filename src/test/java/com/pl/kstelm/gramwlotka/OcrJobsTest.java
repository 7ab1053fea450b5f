/*
 * Drives the app with Robolectric from "new coupon" to the scan screen, stands in for the camera
 * app by writing a rendered image into the file the capture intent names, then presses crop and
 * checks what follows: coupon and bet rows read back through the content provider, dialogs, toasts
 * and the stub server's recorded requests. setUp resets the database, the FileProvider cache, the
 * OCR preference, the permissions and the camera before it starts the app, and every helper works
 * on the activity it starts. In local mode the recognition data is installed under files/tessdata
 * first. In remote mode the crop is uploaded to ocr_image.php instead.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Reading a coupon from a photo (OCR): camera, crop, recognition by Debian's tesseract, locally and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class OcrJobsTest {
    /**
     * Shared by every test in the class; setUp clears its recorded requests, so lastRequest and
     * requests only see the current test's calls.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();
    /**
     * Rebuilt by setUp for each test; takePhoto uses it to pause, stop and restart the activity
     * around the camera.
     */
    ActivityController<ActivityMain> app;
    ActivityMain a;

    /** A printed Lotto coupon: created date, draw date, two bets in rows, stake. */
    static final String[] LOTTO = {"LOTTO", "12.12.26 10:15:30", "DATA LOSOWANIA: 12.12.26 22:00",
            "1: 03 11 19 27 35 43", "2: 05 14 22 30 38 46", "STAWKA: 3.00 ZL"};

    /**
     * The order matters: the database, preferences, permissions and camera are set up before
     * startApp, so the app that starts already sees them.
     */
    @Before
    public void setUp() throws Exception {
        // Without this, rows() would also count coupons and bets left by earlier tests.
        TestSupport.resetDatabase();
        // FileProvider keeps the folders of its first app in a static cache; each test's app has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField with setAccessible reaches the static field whatever its access, and
        // get(null) reads it because it is static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The user turned coupon scanning on in the settings and allowed the camera.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gwl.ocr.enabled", true).commit();
        // Storage permissions are granted along with the camera, so the scan flow does not stop at
        // a permission request; cameraStartsOnceTheUserAllowsIt denies CAMERA again afterwards to
        // test that path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device has a camera (CheckCameraAccessibleAsyncTask would turn scanning off otherwise).
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The server is shared across tests, so its requests are cleared before each one.
        SERVER.server().clearRequests();
        // The app is started last, after every setting above is in place.
        app = TestSupport.startApp();
        a = app.get();
    }

    /**
     * The fragment now shown in frame_container; the tests check which screen they are on with
     * instanceof against it.
     */
    Fragment cur() {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Runs the click, then settle() so work the click posted is done before the next assertion;
     * the id must be in the current layout, otherwise findViewById returns null and the test
     * fails.
     */
    void click(int id) {
        a.findViewById(id).performClick();
        TestSupport.settle();
    }

    /** The showing dialog with this title, or null. */
    MaterialDialog dialog(int titleRes) {
        // ShadowDialog keeps every dialog shown so far, including dismissed ones, so the list is
        // walked newest first and isShowing filters out the old ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof MaterialDialog && d.isShowing()
                    && a.getString(titleRes).equals(((MaterialDialog) d).getTitleView().getText().toString())) return (MaterialDialog) d;
        }
        // Null when no dialog with that title is showing. button() relies on a match and fails
        // with a NullPointerException if there is none.
        return null;
    }

    /**
     * Presses one action button of the showing dialog with this title, then settles; the dialog
     * must be showing.
     */
    void button(int titleRes, DialogAction which) {
        dialog(titleRes).getActionButton(which).performClick();
        TestSupport.settle();
    }

    /** New coupon -> Lotto -> "scan coupon" opens the scan screen; locally it first installs the recognition data. */
    void openScan() {
        // POSITIVE accepts the recognition data download if the app offers it.
        openScan(DialogAction.POSITIVE);
    }

    void openScan(DialogAction install) {
        click(R.id.btn_nowy_kupon);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Row 0 of the game list is the game the tests treat as Lotto; later assertions expect
        // gra_id 1 and game id 1 for it.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.settle();
        assertTrue(cur() instanceof FragmentKuponNowyTyp);
        click(R.id.btn_skanuj_kupon);
        assertTrue(cur() instanceof FragmentReadOCR);
        // The install question only appears when the app asks for it. In remote mode the test then
        // asserts that tessdata/pol.traineddata was never created.
        if (dialog(R.string.ocr_download_title) != null) button(R.string.ocr_download_title, install);
    }

    /** A photo with these lines printed on white paper (a blank sheet when none). */
    static BufferedImage photo(int w, int h, String... lines) throws Exception {
        // TYPE_INT_RGB has no alpha channel, which suits the JPEG that takePhoto writes.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        try (InputStream in = OcrJobsTest.class.getResourceAsStream("/fonts/DroidSansMono.ttf")) {
            // The font size follows the width: for 1200 pixels it is 1200 / 22, about 54.5 points,
            // so larger photos get proportionally larger text.
            g.setFont(Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(w / 22f));
        }
        // The first baseline sits at a tenth of the height (160 for 1600 pixels), and the left
        // margin is a twelfth of the width (100 for 1200).
        int y = h / 10;
        for (String l : lines) {
            g.drawString(l, w / 12, y);
            // Integer arithmetic with a 1.6 line spacing: a 54- or 55-pixel font moves the
            // baseline down about 86 to 88 pixels per row. With no lines, nothing is drawn and the
            // sheet stays blank.
            y += g.getFont().getSize() * 8 / 5;
        }
        g.dispose();
        return img;
    }

    /**
     * The camera app started by the app covers it, takes this photo (null: the user cancels) into EXTRA_OUTPUT and
     * returns.
     */
    void takePhoto(BufferedImage photo) throws Exception {
        ShadowActivity sa = shadowOf(a);
        // This consumes the pending camera intent, so a later getNextStartedActivityForResult sees
        // only activities started after it.
        ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Pause and stop imitate the camera app covering the activity, as on a device, before the
        // result arrives.
        app.pause().stop();
        if (photo == null) {
            // A cancelled capture sends no data intent; restart and resume then bring the app
            // back.
            sa.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
            app.restart().resume();
            TestSupport.settle();
            return;
        }
        // The file behind the FileProvider uri (res/xml/provider_paths.xml: "pictures" or "pictures_internal").
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The FileProvider uri's first path segment names the root: "pictures" maps to the
        // external Pictures directory, and any other root to files/Pictures inside the app's
        // internal storage.
        File dir = out.getPathSegments().get(0).equals("pictures") ? a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                : new File(a.getFilesDir(), Environment.DIRECTORY_PICTURES);
        // The JPEG gets the uri's last segment as its name, so it lands exactly where the app
        // expects to find the capture.
        ImageIO.write(photo, "jpg", new File(dir, out.getLastPathSegment()));
        // With EXTRA_OUTPUT the image lives in the file, so an empty Intent is enough as the
        // result data.
        sa.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        app.restart().resume();
        TestSupport.settle();
    }

    /**
     * Reads one column of every row the content provider returns, sorted by _id so values come in
     * insertion order; every value is read as a String.
     */
    static List<String> rows(Uri uri, String column) {
        List<String> l = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) l.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return l;
    }

    /**
     * Expects exactly one coupon, for game 1, with both bets. The printed "03 11 ..." are stored
     * without leading zeros and separated by commas, one row per bet.
     */
    void assertLottoStored() {
        assertEquals(List.of("1"), rows(MyContentProvider.couponUri, "gra_id"));
        assertEquals(List.of("3,11,19,27,35,43", "5,14,22,30,38,46"), rows(MyContentProvider.couponBetUri, "wartosc"));
        // Then the coupon's screen, with the note to check what was read.
        assertTrue(cur() instanceof FragmentKuponZaklady);
        assertNotNull(dialog(R.string.label_informacja));
    }

    @Test
    public void lottoPhotoIsReadIntoStoredCoupon() throws Exception {
        openScan();
        // More than 1,000,000 bytes means the actual recognition data was installed, not an empty
        // placeholder.
        assertTrue(new File(a.getFilesDir(), "tessdata/pol.traineddata").length() > 1000000);
        takePhoto(photo(1200, 1600, LOTTO));
        click(R.id.Button_crop);
        assertTrue(TestSupport.waitFor(() -> cur() instanceof FragmentKuponZaklady));
        TestSupport.settle();
        assertLottoStored();
        // The printed draw line "12.12.26 22:00" is read as 12 December 2026 at 22:00 and stored
        // in termin_gra as epoch milliseconds, parsed here with the app's own dateTimeFormat.
        assertEquals(List.of(String.valueOf(CommonVariables.dateTimeFormat.parse("2026-12-12 22:00:00").getTime())),
                rows(MyContentProvider.couponUri, "termin_gra"));
    }

    @Test
    public void remoteModeSendsCropToServerAndStoresItsCoupon() throws Exception {
        // Remote mode is switched on after startApp but before the scan starts, so the choice is
        // read when the crop is processed.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("gwl.ocr.remote", true).commit();
        // This time from the game's menu: "take photo".
        click(R.id.btn_nowy_kupon);
        ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.submenu).performClick();
        TestSupport.settle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view is either the ListView itself or a container with the list as
        // its first child; both cases are handled.
        ListView menu = (ListView) (popup instanceof ListView ? popup : ((ViewGroup) popup).getChildAt(0));
        // The item is looked up by its menu id, not by position, so the order of menu entries does
        // not matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_zrob_zdjecie) menu.performItemClick(null, i, 0);
        TestSupport.settle();
        assertTrue(cur() instanceof FragmentReadOCR);
        takePhoto(photo(1200, 1600, LOTTO));
        click(R.id.Button_crop);
        assertTrue(TestSupport.waitFor(() -> cur() instanceof FragmentKuponZaklady));
        TestSupport.settle();
        // The upload carries the game id as "1" and the cropped image as scan_file. More than
        // 10000 bytes rules out an empty or tiny file.
        Map<String, Object> upload = SERVER.server().lastRequest("ocr_image.php");
        assertEquals("1", upload.get("gra"));
        assertTrue(((byte[]) upload.get("scan_file")).length > 10000);
        // Remote recognition never downloads the local data.
        assertFalse(new File(a.getFilesDir(), "tessdata/pol.traineddata").exists());
        assertLottoStored();
    }

    @Test
    public void unreadableScanInRemoteModeIsReported() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("gwl.ocr.remote", true).commit();
        openScan();
        // No lines, so a blank sheet: the server reads nothing from it and the app shows
        // server_error_1.
        takePhoto(photo(1200, 1600));
        click(R.id.Button_crop);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(a.getString(R.string.server_error_1))));
        // A second later the scan of the same game starts again: the camera opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.settle();
        assertEquals(1, ((Gra) cur().getArguments().getParcelable("gra")).id);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // A failed remote read stores no coupon.
        assertEquals(List.of(), rows(MyContentProvider.couponUri, "_id"));
    }

    @Test
    public void blankPhotoFailsAndTheScanCanBeSent() throws Exception {
        openScan();
        takePhoto(photo(1200, 1600));
        click(R.id.Button_crop);
        // The expected text is the same string resource formatted with the same argument, so the
        // dialog check and the report check compare exact strings.
        String failure = a.getString(R.string.ocr_coupon_cutoff_error, "2014-04-14");
        assertTrue(TestSupport.waitFor(() -> dialog(R.string.dialog_title_attention) != null));
        assertEquals(failure, dialog(R.string.dialog_title_attention).getContentView().getText().toString());
        assertEquals(List.of(), rows(MyContentProvider.couponUri, "_id"));
        // Accepting the warning leads to the scan_save1 question; accepting that sends the failed
        // scan to send_ocr.php.
        button(R.string.dialog_title_attention, DialogAction.POSITIVE);
        button(R.string.scan_save1, DialogAction.POSITIVE);
        // The send happens off the main thread, so the test polls until the request has reached
        // the stub.
        assertTrue(TestSupport.waitFor(() -> SERVER.server().lastRequest("send_ocr.php") != null));
        Map<String, Object> sent = SERVER.server().lastRequest("send_ocr.php");
        assertEquals("Lotto", sent.get("gra"));
        assertEquals(failure, sent.get("msg"));
        assertTrue(sent.get("file0") instanceof byte[]); // the photo, then the recognised texts
        assertTrue(sent.get("file1") instanceof byte[]);
        // The scan of the same game starts again.
        assertEquals(1, ((Gra) cur().getArguments().getParcelable("gra")).id);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cropBelowSizeLimitIsRefused() throws Exception {
        openScan();
        takePhoto(photo(480, 400, LOTTO)); // 384 x 320 px after the camera's 80 %
        click(R.id.Button_crop);
        // The size check happens before any recognition: no coupon is stored and nothing is
        // uploaded.
        assertNotNull(dialog(R.string.photo_too_small_title));
        assertEquals(List.of(), rows(MyContentProvider.couponUri, "_id"));
        assertNull(SERVER.server().lastRequest("ocr_image.php"));
    }

    @Test
    public void sameCouponAgainOffersToAddItsBetsToTheStoredOne() throws Exception {
        openScan();
        takePhoto(photo(1200, 1600, LOTTO));
        click(R.id.Button_crop);
        assertTrue(TestSupport.waitFor(() -> cur() instanceof FragmentKuponZaklady));
        // Back from the coupon screen, so the second openScan starts from the main screen again.
        a.onBackPressed();
        TestSupport.settle();
        openScan();
        // clone() keeps the shared LOTTO array unchanged for the other tests; only bet row 2 is
        // replaced.
        String[] again = LOTTO.clone();
        again[4] = "2: 07 13 21 29 37 45";
        takePhoto(photo(1200, 1600, again));
        click(R.id.Button_crop);
        assertTrue(TestSupport.waitFor(() -> dialog(R.string.coupon_exists_title) != null));
        // Accepting the merge keeps the one stored coupon. The first bet, printed on both scans,
        // is not added twice, so the stored coupon ends with three bets.
        button(R.string.coupon_exists_title, DialogAction.POSITIVE);
        assertTrue(cur() instanceof FragmentKuponZaklady);
        assertEquals(List.of("1"), rows(MyContentProvider.couponUri, "gra_id"));
        assertEquals(List.of("3,11,19,27,35,43", "5,14,22,30,38,46", "7,13,21,29,37,45"),
                rows(MyContentProvider.couponBetUri, "wartosc"));
    }

    @Test
    public void cancelledCameraGoesBackToGameChoice() throws Exception {
        openScan();
        takePhoto(null);
        // Cancelling the camera leaves the scan and goes back to the game choice.
        assertTrue(cur() instanceof FragmentKuponGra);
    }

    @Test
    public void cameraStartsOnceTheUserAllowsIt() {
        // setUp granted CAMERA; it is taken away again here, so the app has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        openScan();
        // The first activity started is the permission request, naming only CAMERA; nothing after
        // it means the camera has not been started yet.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The system's question covers the app; the user allows the camera.
        app.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.resume();
        TestSupport.settle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void decliningDataInstallTurnsScanningOff() {
        openScan(DialogAction.NEGATIVE);
        button(R.string.title_warning, DialogAction.POSITIVE);
        // The default true means the assertion passes only if the app explicitly stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("gwl.ocr.enabled", true));
        assertTrue(cur() instanceof FragmentKupony);
    }
}
