package com.ixrerex.sportdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.file.LYPlayVideoActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.lanterel.api.W18DVToolApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.camera.DeviceController;
import standin.BridgeCamera;
import standin.CameraStorage;

/**
 * The jobs a V3 or V316 camera (the native bridge and web server stand-ins) does through the app's screens, each on
 * a fresh camera with a fresh copy of the sample card (two photos, two videos), connected from the Connect screen.
 */
public abstract class BridgeCameraCases {
    /**
     * The app under test, started anew in connect for every test and used by every step.
     */
    protected AppDriver app;

    /**
     * Goes into the standin.family system property and also prefixes the temporary card
     * directory's name.
     */
    protected abstract String family();

    /** Battery icon shown (V316 reports a level, V3 none), Switch camera offered, thumbnails for videos. */
    protected abstract boolean[] batterySwitchVideoThumbs();

    /** A list setting of the settings screen: row, factory value, another value. */
    protected abstract String[] listSetting();

    @Before
    public void connect() throws Exception {
        System.setProperty("standin.family", family());
        // Each test gets its own card copy, so deletes, formats and new recordings never carry
        // over. COPY_ATTRIBUTES keeps the sample files' modification times.
        File card = Files.createTempDirectory(family() + "-card").toFile();
        for (File f : new File("stubs/sample").listFiles()) {
            Files.copy(f.toPath(), new File(card, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        System.setProperty("standin.dir", card.getPath());
        // A camera just switched on: the stand-in makes a new one when the app next looks for it.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BridgeCamera.class, "CAMERAS")).clear();
        Standins.start();
        app = new AppDriver().start();
        app.tap("btn_connect");
        // Up to 15 s for the preview screen, then up to 5 s for its status to settle.
        assertTrue(app.waitFor(PreviewActivity.class, 15000));
        assertTrue(until(() -> !loading() && "4K 30fps".equals(text("tv_resolution")), 5000));
    }

    /**
     * Removes any card state a test set (the card test sets it to out and then in), so the
     * property is unset when the next test connects.
     */
    @After
    public void disconnect() throws Exception {
        System.clearProperty("standin.card");
        // The screen goes first, so that no receiver asks the released SDK layer.
        app.activity().finish();
        app.idle(100);
        DeviceController.getInstance().release();
        // The result of this wait is not asserted, so a slow release does not fail a test that
        // already passed.
        until(() -> DeviceController.getInstance().device == null, 5000);
    }

    /**
     * Connect has already run in connect, so the success toast only needs to be found. The second
     * half pulls the card through the standin.card property, checks that Start is refused, then
     * puts the card back.
     */
    @Test
    public void connectShowsThePreviewWithBatteryAndCardState() throws Exception {
        assertTrue(app.waitForToast(app.string(R.string.connect_success), 100));
        assertEquals(app.string(R.string.record_normal), text("tv_mode"));
        boolean[] expected = batterySwitchVideoThumbs();
        assertEquals(expected[0], app.find("battery") != null);
        assertEquals(expected[1], app.find("btn_change_cam") != null);

        System.setProperty("standin.card", "out");
        assertTrue(app.waitForToast(app.string(R.string.tfcard_pluginout), 5000));
        app.tap("btn_start");
        assertTrue(app.waitForToast(app.string(R.string.tfcard_notexist), 100));
        System.setProperty("standin.card", "in");
        assertTrue(app.waitForToast(app.string(R.string.tfcard_pluginin), 5000));
    }

    /**
     * Each of the four video modes must add exactly one video between a Start and a Stop. The loop
     * reads the video count again for each mode, because the card grows on every pass.
     */
    @Test
    public void recordAndStopInEachVideoMode() throws Exception {
        String[] modes = {"btn_r_normal", "btn_r_slow", "btn_r_loop", "btn_r_fast"};
        int[] labels = {R.string.record_normal, R.string.record_slow, R.string.record_loop, R.string.record_fast};
        for (int i = 0; i < modes.length; i++) {
            mode("btn_set_videomode", modes[i], labels[i]);
            int videos = count(false);
            app.tap("btn_start");
            // The pattern accepts "00:02" through "00:09" but not "00:01", so at least two seconds
            // are recorded before Stop.
            assertTrue(until(() -> text("tv_count_time").matches("00:0[2-9]"), 5000));
            app.tap("btn_start");
            assertTrue(until(() -> !busy() && !loading(), 8000));
            assertEquals("", text("tv_count_time"));
            assertEquals(videos + 1, count(false));
        }
    }

    /**
     * Normal mode must add one photo and triple mode three from a single Start. The auto and
     * self-timer modes are checked by their timing and by the count display.
     */
    @Test
    public void takePhotosInEachPhotoMode() throws Exception {
        mode("btn_set_capturemode", "btn_c_normal", R.string.capture_normal);
        shoot(1);

        mode("btn_set_capturemode", "btn_c_triple", R.string.capture_motion);
        shoot(3);

        // Auto photo: one each 3 s until Start / Stop again.
        mode("btn_set_capturemode", "btn_c_auto", R.string.capture_auto);
        int photos = count(true);
        app.tap("btn_start");
        // Stops after the first auto photo, so the wait only needs photos + 1.
        assertTrue(until(() -> count(true) == photos + 1, 5000));
        app.tap("btn_start");
        assertTrue(until(() -> !busy() && !loading(), 5000));
        assertEquals("", text("tv_count_time"));

        // Self-timer: the countdown shows, the photo comes 3 s later.
        mode("btn_set_capturemode", "btn_c_timer", R.string.capture_timer);
        int before = count(true);
        app.tap("btn_start");
        // The pattern matches "1.0", "2.0" or "3.0": the countdown is on screen while the card
        // still holds the old number of photos.
        assertTrue(until(() -> text("tv_count_time").matches("[1-3]\\.0"), 3000));
        assertEquals(before, count(true));
        assertTrue(until(() -> count(true) == before + 1 && !busy() && !loading(), 8000));
        assertEquals("", text("tv_count_time"));
    }

    /**
     * Both values are picked in a dialog and must reach the preview once the loading dialog
     * closes. Loop mode starts at "1 min".
     */
    @Test
    public void resolutionAndLoopLengthChangeOnTheCamera() throws Exception {
        choose("btn_set_resolution", "1080P 60fps");
        assertTrue(until(() -> "1080P 60fps".equals(text("tv_resolution")) && !loading(), 5000));

        mode("btn_set_videomode", "btn_r_loop", R.string.record_loop);
        assertEquals("1 min", text("tv_time"));
        choose("btn_settime", "3 min");
        assertTrue(until(() -> "3 min".equals(text("tv_time")) && !loading(), 5000));
    }

    /**
     * After Sync time a new photo is taken, and the last file CameraStorage.files() returns must
     * be stamped within 60 s of the host clock.
     */
    @Test
    public void syncTimeSetsTheCameraClock() throws Exception {
        openSettings();
        app.tap("Sync time");
        assertTrue(app.waitForToast(app.string(R.string.set_success), 100));
        app.tap("btn_back");
        assertTrue(app.waitFor(PreviewActivity.class, 2000));
        assertTrue(until(() -> !loading(), 5000));
        mode("btn_set_capturemode", "btn_c_normal", R.string.capture_normal);
        shoot(1);
        File newest = CameraStorage.files().get(CameraStorage.files().size() - 1);
        assertTrue(Math.abs(newest.lastModified() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        openSettings();
        choose("Format card", "Yes");
        assertTrue(until(() -> CameraStorage.files().isEmpty() && !loading(), 5000));
        // The screen dump must hold a line of used and total size, e.g. "1.5 GB / 29.7 GB" or "0 B
        // / 7.4 GB", since the unit prefix is optional.
        assertTrue(app.screen().matches("(?s).*\\n[\\d.]+ [KMGT]?B / [\\d.]+ [KMGT]?B\\n.*"));

        app.tap("btn_back");
        assertTrue(app.waitFor(PreviewActivity.class, 2000));
        assertTrue(until(() -> !loading(), 5000));
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 2000));
        assertTrue(until(() -> !loading(), 5000));
        // The file screen's list adapter must hold nothing after the format.
        assertEquals(0, ((AdapterView<?>) app.find("lst_file")).getCount());
    }

    /**
     * listSetting gives the row, its factory value and another value. The row is moved to the
     * other value, the camera is reset, and after the app falls back to Connect and reconnects,
     * the row must show the factory value again.
     */
    @Test
    public void factoryResetReturnsToConnectWithTheDefaults() throws Exception {
        String[] setting = listSetting();
        openSettings();
        choose(setting[0], setting[2]);
        assertTrue(until(() -> setting[2].equals(value(setting[0])) && !loading(), 5000));

        choose("Factory reset", "Yes");
        assertTrue(app.waitFor(ConnectActivity.class, 5000));
        assertTrue(app.waitForToast(app.string(R.string.device_lost), 100));

        app.tap("btn_connect");
        assertTrue(app.waitFor(PreviewActivity.class, 15000));
        assertTrue(until(() -> !loading(), 5000));
        openSettings();
        assertEquals(setting[1], value(setting[0]));
    }

    /**
     * Switching Wi-Fi on must leave the settings screen open after 1.5 s. Switching it off must
     * drop the link and bring back Connect with the device-lost toast.
     */
    @Test
    public void wifiOnKeepsTheLinkAndWifiOffLosesIt() throws Exception {
        openSettings();
        choose("Wi-Fi", "On");
        app.idle(1500);
        assertTrue(app.activity() instanceof SettingActivity);
        assertEquals(app.string(R.string.value_on), value("Wi-Fi"));

        choose("Wi-Fi", "Off");
        assertTrue(app.waitFor(ConnectActivity.class, 5000));
        assertTrue(app.waitForToast(app.string(R.string.device_lost), 100));
    }

    @Test
    public void cameraFilesShowThumbnailsThePhotoPagerAndNoRemotePlayback() throws Exception {
        openFiles();
        for (String name : new String[]{"PICT0001.jpg", "PICT0002.jpg"}) {
            assertTrue(name, until(() -> thumb(name) != null, 5000));
        }
        // until returns false when no video thumbnail shows within 1 s, which is what the family
        // must expect when it shows none.
        assertEquals(batterySwitchVideoThumbs()[2], until(() -> thumb("MOVI0001.mp4") != null, 1000));

        app.tap("PICT0001.jpg");
        // The photo opens in the image view. After Back the pager view must no longer be found.
        assertTrue(until(() -> app.find("image") != null && ((ImageView) app.find("image")).getDrawable() != null,
                5000));
        app.tap("back");
        assertNull(app.find("vp_photo"));

        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayVideoActivity.class, 2000));
        // The camera video cannot be played remotely: the player screen opens and shows play_err
        // within 8 s, and Back must leave no loading dialog.
        assertTrue(app.waitForToast(app.string(R.string.play_err), 8000));
        app.tap(app.string(R.string.label_back));
        assertTrue(app.waitFor(FileDevActivity.class, 2000));
        assertFalse(loading());
    }

    /**
     * Deleting MOVI0001.mp4 must remove it from the list and from the card directory. Downloading
     * PICT0002.jpg must finish at 100 % with album bytes identical to the card's.
     */
    @Test
    public void deleteAndDownloadCameraFiles() throws Exception {
        openFiles();
        app.tap("btn_select");
        app.tap("MOVI0001.mp4");
        choose("btn_delete", "Yes");
        assertTrue(until(() -> app.find("MOVI0001.mp4") == null && !loading(), 5000));
        assertFalse(new File(CameraStorage.dir(), "MOVI0001.mp4").exists());

        app.tap("btn_select");
        app.tap("PICT0002.jpg");
        app.tap("btn_download");
        assertTrue(app.waitFor(DownloadActivity.class, 2000));
        String done = app.string(R.string.download_status) + app.string(R.string.download_success);
        assertTrue(until(() -> app.find(done) != null, 5000));
        assertTrue(app.waitForToast(app.string(R.string.doenload_finish), 100));
        assertEquals(100, ((ProgressBar) app.find("item_progress")).getProgress());
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()), "PICT0002.jpg");
        assertArrayEquals(Files.readAllBytes(new File(CameraStorage.dir(), "PICT0002.jpg").toPath()),
                Files.readAllBytes(album.toPath()));
    }

    // ---- steps ----

    /** Idles (at least once, so that what a tap posted runs) until the condition holds; false after ms. */
    protected boolean until(BooleanSupplier condition, long ms) throws Exception {
        // The wall clock sets the limit. The do-while idles before the first check, so work posted
        // by a tap runs even when ms is 0. For example, ms = 5000 keeps polling in 50 ms idles
        // until 5 s of real time have passed.
        long end = System.currentTimeMillis() + ms;
        do {
            app.idle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    protected String text(String id) {
        View v = app.find(id);
        // null when no view matches the id.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    protected boolean loading() {
        // A dialog in the shown list may have been dismissed since, so only one that isShowing
        // counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The camera records or takes photos: Start / Stop is then the only control that acts. */
    protected boolean busy() {
        // Asks the SDK's controller directly instead of reading the screen.
        return W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing();
    }

    /** Opens a dialog and taps one of its choices once it is laid out. */
    protected void choose(String opener, String choice) throws Exception {
        app.tap(opener);
        // The 100 ms idle lets the dialog lay out, so its choice can be found by text.
        app.idle(100);
        app.tap(choice);
    }

    /** Picks a mode in ModeSelectDialog and waits until the preview shows it. */
    protected void mode(String button, String mode, int label) throws Exception {
        // Waits for the mode's label in the preview and for the loading dialog to close, up to 5
        // s.
        choose(button, mode);
        assertTrue(until(() -> app.string(label).equals(text("tv_mode")) && !loading(), 5000));
        // V316 takes commands again 200 ms after the new mode shows.
        app.idle(300);
    }

    /** Start / Stop in a photo mode: count more photos on the card once the capture has ended. */
    protected void shoot(int count) throws Exception {
        // The wait accepts at least count new photos, and the assert then demands exactly count,
        // so an extra photo fails the test rather than being waited out. Example: 2 photos and
        // count 3 waits for 5 or more, then requires exactly 5.
        int photos = count(true);
        app.tap("btn_start");
        assertTrue(until(() -> count(true) >= photos + count && !busy() && !loading(), 12000));
        assertEquals(photos + count, count(true));
        assertEquals("", text("tv_count_time"));
    }

    protected int count(boolean photos) {
        // Photos when photos is true, and every file that is not a photo when it is false, i.e.
        // the videos on the sample card.
        return (int) CameraStorage.files().stream().filter(f -> CameraStorage.isPhoto(f) == photos).count();
    }

    protected void openSettings() throws Exception {
        app.tap("btn_goset");
        assertTrue(app.waitFor(SettingActivity.class, 2000));
    }

    protected void openFiles() throws Exception {
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 2000));
        // PICT0001.jpg appearing shows that the list has loaded. It is called only while that file
        // is still on the card.
        assertTrue(until(() -> !loading() && app.find("PICT0001.jpg") != null, 5000));
    }

    /** The value shown in the settings row of this name. */
    protected String value(String row) {
        // Climbs from the row's name view to the list row itself, then reads the item_value view
        // inside that row.
        return ((TextView) row(app.find(row)).findViewById(R.id.item_value)).getText().toString();
    }

    /** The thumbnail shown in the file row of this name, null for none. */
    protected Object thumb(String name) {
        // null when the row's item_thumb image view has no drawable.
        return ((ImageView) row(app.find(name)).findViewById(R.id.item_thumb)).getDrawable();
    }

    private static View row(View v) {
        // Returns the ancestor whose parent is an AdapterView, i.e. the list row. For example, a
        // TextView in a LinearLayout row of a ListView gives the LinearLayout. The view must sit
        // inside an AdapterView.
        ViewParent p = v.getParent();
        return p instanceof AdapterView ? v : row((View) p);
    }

    /**
     * After the file list loads, no SQLite database whose path ends in xfdb may still be open. The
     * list comes from SQLiteDatabase's hidden static getActiveDatabases, called by reflection.
     */
    @Test
    public void theFileListLeavesTheFileIndexClosed() throws Exception {
        openFiles();
        List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        assertTrue(open.stream().noneMatch(db -> db.isOpen() && db.getPath().endsWith("xfdb")));
    }
}
