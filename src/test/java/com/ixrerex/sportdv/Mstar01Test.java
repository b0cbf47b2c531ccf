/*
 * Drives the app's screens against an MSTAR01-family camera that serves a temporary copy of the
 * sample card, so each test can add, delete or format files without changing stubs/sample. Setup
 * copies the card, starts the camera through Standins, connects and waits for the preview.
 * Teardown releases the DeviceController, waits for its device to clear, then deletes the copy.
 * Tests act through AppDriver taps and idles, then check the screen by view id or visible text,
 * and the card through CameraStorage. The helpers text, mode, shoot and count fold the repeated
 * tap, wait and check steps.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.camera.DeviceController;
import standin.CameraStorage;
import standin.MstarCamera;

/** An MSTAR01 camera (the stand-in web server) on a fresh copy of the sample card, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Mstar01Test {
    /**
     * Built fresh in each setup; every tap, wait and screen lookup in these tests goes through it.
     */
    private AppDriver app;
    private File card;

    @Before
    public void connect() throws Exception {
        // Must be set before Standins.start, which reads it through CameraStorage.family to decide
        // whether to launch the camera web server.
        System.setProperty("standin.family", "MSTAR01");
        card = Files.createTempDirectory("mstar01-card").toFile();
        for (File f : new File("stubs/sample").listFiles()) {
            Files.copy(f.toPath(), new File(card, f.getName()).toPath());
        }
        // With standin.dir already set, Standins.start skips its own target/standin-card copy and
        // serves this per-test directory instead.
        System.setProperty("standin.dir", card.getPath());
        Standins.start();
        MstarCamera.reset();
        app = new AppDriver().start();
        app.tap("btn_connect");
        // Connecting is given up to 15 s, and the extra 1.5 s idle gives the preview time to fill
        // its labels before a test reads them.
        assertTrue(app.waitFor(PreviewActivity.class, 15000));
        app.idle(1500);
    }

    @After
    public void disconnect() throws Exception {
        // Polls at most 50 times at 100 ms, about 5 s, for device to become null, so the card copy
        // is deleted and the next setup starts only after this session has closed.
        DeviceController.getInstance().release();
        for (int i = 0; i < 50 && DeviceController.getInstance().device != null; i++) {
            app.idle(100);
        }
        for (File f : card.listFiles()) {
            f.delete();
        }
        card.delete();
    }

    @Test
    public void connectShowsThePreviewWithTheCameraState() throws Exception {
        // The connect toast was raised during setup, so a 100 ms wait is enough to find it.
        assertTrue(app.waitForToast(app.string(R.string.connect_success), 100));
        assertEquals(app.string(R.string.record_normal), text("tv_mode"));
        assertEquals("4K 30fps", text("tv_resolution"));
        assertNotNull(app.find("battery"));
    }

    @Test
    public void recordAndStopInEachVideoMode() throws Exception {
        // Each pair holds a video-mode menu button id and the tv_mode label expected after
        // choosing it.
        String[][] modes = {{"btn_r_normal", "Normal video"}, {"btn_r_slow", "Slow motion"},
                {"btn_r_loop", "Loop recording"}, {"btn_r_fast", "Fast video"}};
        for (String[] mode : modes) {
            mode("btn_set_videomode", mode[0]);
            assertEquals(mode[1], text("tv_mode"));
            // count(false) counts the card's non-photo files, which these tests treat as videos.
            int videos = count(false);
            app.tap("btn_start");
            app.idle(2200);
            // After 2.2 s the timer should read 00:01 to 00:03, which leaves room for timing slack
            // in the idle.
            assertTrue(text("tv_count_time").matches("00:0[1-3]"));
            // The second Start tap stops recording, so the timer label reads "" and exactly one
            // video has been added.
            app.tap("btn_start");
            app.idle(800);
            assertEquals("", text("tv_count_time"));
            assertEquals(videos + 1, count(false));
        }
    }

    @Test
    public void takePhotosInEachPhotoMode() throws Exception {
        // Single photo should add one file and triple three, each within 800 ms of a single Start
        // tap.
        mode("btn_set_capturemode", "btn_c_normal");
        assertEquals("Single photo", text("tv_mode"));
        shoot(1, 800);

        mode("btn_set_capturemode", "btn_c_triple");
        shoot(3, 800);

        // auto photo: one at once, then one every 3 s until Start / Stop again
        mode("btn_set_capturemode", "btn_c_auto");
        shoot(1, 800);
        // A timer reading of 0.0 after the first shot shows auto photo is still running; the next
        // Start tap stops it and clears the label.
        assertEquals("0.0", text("tv_count_time"));
        app.tap("btn_start");
        app.idle(800);
        assertEquals("", text("tv_count_time"));

        // self-timer: the countdown shows, the photo comes 3 s later
        mode("btn_set_capturemode", "btn_c_timer");
        assertEquals("Self-timer", text("tv_mode"));
        int photos = count(true);
        app.tap("btn_start");
        app.idle(1200);
        // At 1.2 s the countdown reads 1.0 to 3.0; after 3.3 s more, 4.5 s in all, the photo has
        // been taken and the label is cleared.
        assertTrue(text("tv_count_time").matches("[1-3]\\.0"));
        app.idle(3300);
        assertEquals(photos + 1, count(true));
        assertEquals("", text("tv_count_time"));
    }

    @Test
    public void resolutionAndTimeParameterChangeOnTheCamera() throws Exception {
        app.tap("btn_set_resolution");
        app.idle(200);
        // Menu entries are tapped by their visible text, not by id.
        app.tap("1080P 60fps");
        app.idle(800);
        assertEquals("1080P 60fps", text("tv_resolution"));

        mode("btn_set_videomode", "btn_r_loop");
        // Loop recording starts at a 1 min segment time on the sample card.
        assertEquals("1 min", text("tv_time"));
        app.tap("btn_settime");
        app.idle(200);
        app.tap("5 min");
        app.idle(800);
        assertEquals("5 min", text("tv_time"));
        // Checked again after the time change, to show that setting the time did not reset the
        // resolution.
        assertEquals("1080P 60fps", text("tv_resolution"));
    }

    @Test
    public void settingsShowTheModesMenusAndAChangeUntilAReset() throws Exception {
        // The self-timer mode is chosen first because the settings list is expected to include a
        // Self-timer row.
        mode("btn_set_capturemode", "btn_c_timer");
        openSettings();
        for (String row : new String[]{"Photo resolution", "Self-timer", "Record sound", "White balance", "Sync time",
                "Format card", "Factory reset"}) {
            assertNotNull(row, app.find(row));
        }
        app.tap("White balance");
        app.idle(200);
        app.tap("Cloudy");
        app.idle(800);
        assertNotNull(app.find("Cloudy"));

        // Factory reset drops the connection: the app goes back to ConnectActivity with the
        // device_lost toast, and after reconnecting, white balance reads Auto instead of Cloudy.
        app.tap("Factory reset");
        app.idle(200);
        app.tap("Reset");
        assertTrue(app.waitFor(ConnectActivity.class, 3000));
        assertTrue(app.waitForToast(app.string(R.string.device_lost), 100));

        app.tap("btn_connect");
        assertTrue(app.waitFor(PreviewActivity.class, 15000));
        openSettings();
        assertNull(app.find("Cloudy"));
        assertNotNull(app.find("Auto"));
    }

    @Test
    public void syncTimeSetsTheCameraClock() throws Exception {
        openSettings();
        app.tap("Sync time");
        app.idle(200);
        app.tap("Sync");
        app.idle(800);
        // No loading text after 800 ms means the sync request has finished.
        assertFalse(app.screen().contains(app.string(R.string.loading)));

        // A short recording after returning to the preview makes a new file, taken as the last
        // entry of CameraStorage.files. A modification time within 60 s of now shows the camera
        // clock was set.
        app.tap("back");
        assertTrue(app.waitFor(PreviewActivity.class, 2000));
        app.idle(1500);
        app.tap("btn_start");
        app.idle(1200);
        app.tap("btn_start");
        app.idle(800);
        List<File> files = CameraStorage.files();
        assertTrue(Math.abs(files.get(files.size() - 1).lastModified() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        openSettings();
        app.tap("Format card");
        app.idle(200);
        app.tap("Format");
        app.idle(800);
        assertFalse(app.screen().contains(app.string(R.string.loading)));
        assertEquals(0, CameraStorage.files().size());
    }

    @Test
    public void cameraFilesListWithThumbnailsAndShowAPhoto() throws Exception {
        openFiles();
        for (String name : new String[]{"PICT0001.jpg", "PICT0002.jpg", "MOVI0001.mp4", "MOVI0002.mp4"}) {
            // The name label's grandparent is the list row; each of the four sample files, photos
            // and videos alike, must show a thumbnail drawable.
            View row = (View) app.find(name).getParent().getParent();
            assertNotNull(name, ((ImageView) row.findViewById(R.id.item_thumb)).getDrawable());
        }
        app.tap("PICT0002.jpg");
        app.idle(1500);
        // vp_photo visible means the photo viewer opened; after back it is no longer in the view
        // tree at all.
        assertEquals(View.VISIBLE, app.find("vp_photo").getVisibility());
        app.tap("back");
        app.idle(200);
        assertNull(app.find("vp_photo"));
    }

    @Test
    public void cameraFilesDeleteAndDownload() throws Exception {
        openFiles();
        // btn_select enters selection mode, so the next tap on a name marks that file rather than
        // opening it. The delete is checked both in the list and on the card copy.
        app.tap("btn_select");
        app.tap("PICT0001.jpg");
        app.tap("btn_delete");
        app.idle(200);
        app.tap(app.string(R.string.yes));
        app.idle(1500);
        assertNull(app.find("PICT0001.jpg"));
        assertFalse(new File(CameraStorage.dir(), "PICT0001.jpg").exists());

        app.tap("btn_select");
        app.tap("PICT0002.jpg");
        app.tap("btn_download");
        assertTrue(app.waitFor(DownloadActivity.class, 2000));
        // Downloads land in the app's album folder. The loop polls at most 50 times at 100 ms for
        // the file to appear, then compares its length with the card's copy.
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()), "PICT0002.jpg");
        for (int i = 0; i < 50 && !album.exists(); i++) {
            app.idle(100);
        }
        assertEquals(new File(CameraStorage.dir(), "PICT0002.jpg").length(), album.length());
    }

    @Test
    public void backTwiceDisconnects() throws Exception {
        app.tap("back");
        // The first back only shows the press-twice toast; the second one disconnects and clears
        // the controller's device.
        assertTrue(app.waitForToast(app.string(R.string.press_twice_exit), 500));
        app.tap("back");
        assertTrue(app.waitForToast(app.string(R.string.device_lost), 2000));
        assertNull(DeviceController.getInstance().device);
    }

    /**
     * Returns "" when the view is not on screen, so an assertion of "" covers both a removed label
     * and a cleared one.
     */
    private String text(String id) {
        View v = app.find(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /**
     * Opens a mode menu, picks an entry by id or text, and gives the camera 800 ms to apply it.
     */
    private void mode(String button, String mode) throws Exception {
        app.tap(button);
        app.idle(200);
        app.tap(mode);
        app.idle(800);
    }

    /**
     * One Start tap must add exactly photos new photo files within ms milliseconds.
     */
    private void shoot(int photos, long ms) throws Exception {
        int before = count(true);
        app.tap("btn_start");
        app.idle(ms);
        assertEquals(before + photos, count(true));
    }

    /**
     * Counts card files whose isPhoto result equals the flag, so false counts every non-photo
     * file.
     */
    private int count(boolean photos) {
        int n = 0;
        for (File f : CameraStorage.files()) {
            n += CameraStorage.isPhoto(f) == photos ? 1 : 0;
        }
        return n;
    }

    private void openSettings() throws Exception {
        app.tap("btn_goset");
        assertTrue(app.waitFor(SettingActivity.class, 2000));
        app.idle(300);
    }

    private void openFiles() throws Exception {
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 2000));
        // The 2.5 s idle gives the camera file list and its thumbnails time to load.
        app.idle(2500);
    }

    @Test
    public void theFileListLeavesTheFileIndexClosed() throws Exception {
        openFiles();
        // Robolectric's SQLiteDatabase keeps track of active databases, read here by reflection;
        // after the list loads, none ending in xfdb may still be open.
        List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        assertTrue(open.stream().noneMatch(db -> db.isOpen() && db.getPath().endsWith("xfdb")));
    }
}
