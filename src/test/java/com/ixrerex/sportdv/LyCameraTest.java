package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.icatchtek.control.customer.ICatchCameraProperty;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.file.FileLocalActivity;
import com.ixrerex.sportdv.view.file.LYPlayLocalVideoActivity;
import com.ixrerex.sportdv.view.file.LYPlayVideoActivity;
import com.ixrerex.sportdv.view.preview.LYPreviewActivity;
import com.ixrerex.sportdv.view.setting.LYSettingActivity;
import com.lanterel.api.W18DVToolApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera.DeviceController;

/** An LY camera (the iCatch SDK stand-in) on a fresh copy of the sample card, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LyCameraTest {
    /**
     * The app under test, started anew in start.
     */
    private AppDriver app;
    /**
     * The temporary card directory, read directly to check deletes and downloads.
     */
    private File card;
    /** The types of the app's W18RTNMSG broadcasts, in order. */
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    /**
     * The receiver is registered before the app starts, so events also holds the broadcasts of the
     * first connect.
     */
    @Before
    public void start() throws Exception {
        System.setProperty("standin.family", "LY");
        // Each test starts with the card property unset. filesWithNoCardShowsNoCard sets it to
        // out.
        System.clearProperty("standin.card");
        card = Files.createTempDirectory("ly-card").toFile();
        for (File f : new File("stubs/sample").listFiles()) {
            Files.copy(f.toPath(), new File(card, f.getName()).toPath());
        }
        System.setProperty("standin.dir", card.getPath());
        Standins.start();
        // The camera keeps its settings for the whole run; slow motion leaves it at 4K.
        new ICatchCameraProperty().setVideoSize("1920x1080 60");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A message that does not parse is stored as -1, which never matches a counted
                // type.
                events.add(type(intent.getStringExtra("rtnMsg")));
            }
        }, new IntentFilter("W18RTNMSG"), Context.RECEIVER_EXPORTED);
        app = new AppDriver().start();
    }

    /**
     * Polls up to 50 times, 100 ms each, for the device to clear. Running out of passes does not
     * fail the test.
     */
    @After
    public void disconnect() throws Exception {
        // The camera's pending refreshes go out first: a refresh after the release finds no camera.
        later(1000);
        DeviceController.getInstance().release();
        for (int i = 0; i < 50 && DeviceController.getInstance().device != null; i++) {
            app.idle(100);
        }
    }

    /**
     * The loop alternates 20 ms of real sleep with 20 ms of looper time, up to 500 passes, until
     * the Connect screen is finishing. connected(0) then waits for the first stream. Exactly one
     * toast may be shown, and type 53504 must come before the first 53266.
     */
    @Test
    public void connectOpensThePreviewOnceTheStreamShows() throws Exception {
        app.tap("btn_connect");
        // A phone brings the next screen up some 300 ms after Connect finishes, and Connect hears the camera
        // meanwhile.
        Activity connect = app.activity();
        for (int i = 0; i < 500 && !connect.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        connected(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.string(R.string.connect_success)));
        int enable = events.indexOf(53504);
        // indexOf gives -1 when a type is missing, so this requires 53504 to be present and the
        // first 53266 to follow it.
        assertTrue(enable >= 0 && events.indexOf(53266) > enable);
        assertEquals(app.string(R.string.ly_record_normal), text(R.id.tv_mode));
        assertEquals("1080P / 60fps", text(R.id.tv_resolution));
        assertFalse(app.activity().findViewById(R.id.tv_time).isShown());
        assertEquals("", text(R.id.tv_count_time));
        assertTrue(app.activity().findViewById(R.id.battery).isShown());
    }

    /**
     * The first entry has no button because the camera is already in normal recording after
     * connect. Five modes must give five new .mp4 files, all shown in the file list.
     */
    @Test
    public void recordAndStopInEachVideoMode() throws Exception {
        connect();
        String[][] modes = {{"", "ly_record_normal"}, {"btn_r_slowmotion", "ly_record_slowmotion"},
                {"btn_r_looprecord", "ly_record_looprecord"}, {"btn_r_vtimelapse", "ly_record_vtimelapse"},
                {"btn_r_fastmotion", "ly_record_fastmotion"}};
        List<String> before = cardNames();
        for (String[] mode : modes) {
            if (!mode[0].isEmpty()) {
                mode("btn_set_videomode", mode[0], mode[1]);
            }
            int files = cardNames().size();
            app.tap("btn_start");
            // Requires the timer to read exactly "00:02" before Stop.
            assertTrue(mode[1], until(() -> text(R.id.tv_count_time).equals("00:02"), 5000));
            app.tap("btn_start");
            // One more file on the card and an empty timer mark the end of the recording.
            assertTrue(mode[1], until(() -> cardNames().size() == files + 1 && text(R.id.tv_count_time).isEmpty(), 5000));
            // The camera takes no new start for 1.5 s after a stop.
            later(1600);
        }
        assertNewFilesListed(before, 5, ".mp4");
    }

    /**
     * Each of the four modes must add one photo. Time lapse keeps going, so it alone is stopped
     * with a second Start after its first photo.
     */
    @Test
    public void takeAPhotoInEachCaptureMode() throws Exception {
        connect();
        String[][] modes = {{"btn_c_single", "ly_capture_single"}, {"btn_c_burst", "ly_capture_burst"},
                {"btn_c_ptimelapse", "ly_capture_ptimelapse"}, {"btn_c_selftime", "ly_capture_selftime"}};
        List<String> before = cardNames();
        for (String[] mode : modes) {
            mode("btn_set_capturemode", mode[0], mode[1]);
            int files = cardNames().size();
            app.tap("btn_start");
            // The time lapse takes its first photo after its 3 s interval, the self-timer after 2 s.
            assertTrue(mode[1], until(() -> cardNames().size() == files + 1, 6000));
            if (mode[0].equals("btn_c_ptimelapse")) {
                app.tap("btn_start");
            }
            later(600);
        }
        assertNewFilesListed(before, 4, ".jpg");
    }

    /**
     * In self-timer mode the preview starts at "16MP" and "2S". Each value is then changed through
     * its select dialog, and changing the time must leave the new resolution as it is.
     */
    @Test
    public void resolutionAndTimeChangeThroughTheSelectDialog() throws Exception {
        connect();
        mode("btn_set_capturemode", "btn_c_selftime", "ly_capture_selftime");
        assertEquals("16MP", text(R.id.tv_resolution));
        assertEquals("2S", text(R.id.tv_time));

        app.tap("btn_set_resolution");
        app.idle(200);
        app.tap("8MP");
        // Done when the new value shows and no view with the loading text can be found.
        assertTrue(until(() -> text(R.id.tv_resolution).equals("8MP") && app.find(app.string(R.string.loading)) == null, 6000));

        app.tap("btn_settime");
        app.idle(200);
        app.tap("10S");
        assertTrue(until(() -> text(R.id.tv_time).equals("10S"), 6000));
        assertEquals("8MP", text(R.id.tv_resolution));
    }

    /**
     * Loop recording is set before the settings screen opens, so the Loop recording row reads
     * "1Min". White balance is changed and the card formatted, and the preview must then still
     * show the loop mode.
     */
    @Test
    public void settingsShowTheModesValuesChangeOneAndFormatTheCard() throws Exception {
        connect();
        mode("btn_set_videomode", "btn_r_looprecord", "ly_record_looprecord");
        app.tap("btn_goset");
        assertTrue(app.waitFor(LYSettingActivity.class, 3000));
        app.idle(300);
        assertEquals("1080P / 60fps", settingValue("Video size"));
        assertEquals("1Min", settingValue("Loop recording"));
        assertEquals("50HZ", settingValue("Frequency"));
        assertEquals("LY stand-in camera", settingValue("Product Name"));
        assertEquals("1.0.0", settingValue("FW Version"));

        app.tap("WB");
        app.idle(200);
        app.tap("Shade");
        assertTrue(until(() -> "Shade".equals(settingValue("WB")) && app.find(app.string(R.string.loading)) == null, 5000));

        app.tap("Format Camera");
        app.idle(200);
        app.tap(app.string(R.string.yes));
        assertTrue(until(() -> cardNames().isEmpty() && app.find(app.string(R.string.loading)) == null, 5000));

        // Back in the preview the camera is still in the mode chosen before.
        app.tap("back");
        assertTrue(app.waitFor(LYPreviewActivity.class, 3000));
        // The last 53266 must come after the last 53504: events ending [53504, 53266] pass, while
        // [53266, 53504] keep waiting.
        assertTrue(until(() -> app.find(app.string(R.string.loading)) == null && events.lastIndexOf(53266) > events.lastIndexOf(53504), 8000));
        assertEquals(app.string(R.string.ly_record_looprecord), text(R.id.tv_mode));
        assertEquals("1Min", text(R.id.tv_time));
    }

    /**
     * Browses the camera files, pauses and resumes a camera video, deletes one photo, then
     * downloads two files and checks their sizes against the card.
     */
    @Test
    public void cameraFilesShowPlayDeleteAndDownload() throws Exception {
        connect();
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));
        ListView list = (ListView) app.activity().findViewById(R.id.lst_file);
        // Four rows, one per sample file, each with a thumbnail.
        assertTrue(until(() -> list.getChildCount() == 4 && thumbnailsShown(list), 5000));

        // a photo in the pager, closed again with Back
        app.tap("PICT0001.jpg");
        assertTrue(until(() -> app.activity().findViewById(R.id.vp_photo).isShown(), 2000));
        app.tap("back");
        assertFalse(app.activity().findViewById(R.id.vp_photo).isShown());

        // a video: its length, then a position that runs, stops on pause and runs again on resume
        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayVideoActivity.class, 3000));
        // The total must read 00:12 and playback must have reached at least one second.
        assertTrue(until(() -> text(R.id.time_total).equals("00:12") && seconds(R.id.time_current) >= 1, 12000));
        app.tap("playback");
        app.idle(1200);
        // The position read after 1.2 s must not move during the next 1.5 s while paused.
        int paused = seconds(R.id.time_current);
        app.idle(1500);
        assertEquals(paused, seconds(R.id.time_current));
        app.tap("playback");
        assertTrue(until(() -> seconds(R.id.time_current) > paused, 3000));
        app.tap("Back");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));

        // delete a photo
        app.tap("btn_select");
        app.tap("PICT0001.jpg");
        app.tap("btn_delete");
        app.idle(200);
        app.tap(app.string(R.string.yes));
        assertTrue(until(() -> app.find("PICT0002.jpg") != null && app.find("PICT0001.jpg") == null, 5000));
        // The delete must also reach the card directory on disk.
        assertFalse(new File(card, "PICT0001.jpg").exists());

        // download two files
        app.tap("btn_select");
        app.tap("MOVI0001.mp4");
        app.tap("PICT0002.jpg");
        app.tap("btn_download");
        assertTrue(app.waitFor(DownloadActivity.class, 3000));
        String done = app.string(R.string.download_status) + app.string(R.string.download_success);
        ListView downloads = (ListView) app.activity().findViewById(R.id.lst_download);
        // Both download rows must show the success status. getChildAt counts only the rows that
        // are laid out.
        assertTrue(until(() -> downloads.getChildCount() == 2 && done.equals(status(downloads, 0)) && done.equals(status(downloads, 1)), 8000));
        for (int i = 0; i < 2; i++) {
            assertEquals(100, ((ProgressBar) downloads.getChildAt(i).findViewById(R.id.item_progress)).getProgress());
        }
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()));
        for (String name : new String[]{"MOVI0001.mp4", "PICT0002.jpg"}) {
            // Compares file lengths only, not contents.
            assertEquals(new File(card, name).length(), new File(album, name).length());
        }
    }

    /**
     * Copies a video and a photo into the phone album, opens the video from the local file screen,
     * seeks to the middle, then pauses and resumes.
     */
    @Test
    public void localVideoPlaysSeeksPausesAndResumes() throws Exception {
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()));
        Files.copy(new File(card, "MOVI0002.mp4").toPath(), new File(album, "MOVI0002.mp4").toPath());
        Files.copy(new File(card, "PICT0001.jpg").toPath(), new File(album, "PICT0001.jpg").toPath());
        app.tap("btn_file");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));
        app.idle(300);
        assertNotNull(app.find("PICT0001.jpg"));

        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayLocalVideoActivity.class, 2000));
        assertTrue(until(() -> text(R.id.time_total).equals("00:12") && seconds(R.id.time_current) >= 1, 6000));

        // The bar stays off until the player reports playing from the new place.
        SeekBar bar = (SeekBar) app.activity().findViewById(R.id.seekbar);
        // Right after the seek the bar must be disabled. It must come back enabled with the
        // position at 6 s or more, half of the 12 s video.
        drag(bar, 0.5f);
        assertFalse(bar.isEnabled());
        assertTrue(until(() -> bar.isEnabled() && seconds(R.id.time_current) >= 6, 3000));

        app.tap("playback");
        app.idle(1200);
        int paused = seconds(R.id.time_current);
        app.idle(1500);
        assertEquals(paused, seconds(R.id.time_current));
        app.tap("playback");
        assertTrue(until(() -> seconds(R.id.time_current) > paused, 3000));

        app.tap("Back");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));
    }

    /**
     * One Back only shows the press-twice toast. The second returns to Connect with the device
     * cleared. After reconnecting, an empty family property makes the camera go away, and the app
     * must fall back to Connect.
     */
    @Test
    public void backTwiceAndACameraThatGoesAwayReturnToConnect() throws Exception {
        connect();
        app.tap("back");
        assertTrue(app.waitForToast(app.string(R.string.press_twice_exit), 500));
        assertTrue(app.activity() instanceof LYPreviewActivity);
        app.tap("back");
        assertTrue(app.waitFor(ConnectActivity.class, 5000));
        assertNull(DeviceController.getInstance().device);

        connect();
        System.setProperty("standin.family", "");
        assertTrue(app.waitFor(ConnectActivity.class, 5000));
        assertTrue(app.waitForToast(app.string(R.string.device_lost), 100));
    }

    /**
     * With the card out, opening the files must show the no-card toast and stay on the preview.
     */
    @Test
    public void filesWithNoCardShowsNoCard() throws Exception {
        System.setProperty("standin.card", "out");
        connect();
        app.tap("btn_gofile");
        assertTrue(app.waitForToast(app.string(R.string.tfcard_notexist), 1000));
        app.idle(300);
        assertTrue(app.activity() instanceof LYPreviewActivity);
    }

    /**
     * Two Connect taps in a row must still give one success toast and one preview.
     */
    @Test
    public void aSecondConnectTapWhileSearchingDoesNothing() throws Exception {
        app.tap("btn_connect");
        app.tap("btn_connect");
        connected(0);
        app.idle(1000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.string(R.string.connect_success)));
        assertTrue(app.activity() instanceof LYPreviewActivity);
    }

    private void connect() throws Exception {
        // Counts the 53266 events before the tap, so connected waits for a new one. With 2 already
        // seen, it waits for a third.
        int streams = count(53266);
        app.tap("btn_connect");
        connected(streams);
    }

    /** Waits for the preview with its stream running (one more 53266 than streams) and the loading closed. */
    private void connected(int streams) throws Exception {
        // Up to 10 s for the preview, then up to 15 s for the new stream event and the loading
        // dialog to close.
        assertTrue(app.waitFor(LYPreviewActivity.class, 10000));
        assertTrue(until(() -> count(53266) > streams && app.find(app.string(R.string.loading)) == null, 15000));
        // The status reload that started the stream ends 1 s after it.
        later(600);
    }

    /** Picks a mode in LYModeSelectDialog and waits until the preview shows it with its stream again. */
    private void mode(String dialogButton, String modeButton, String label) throws Exception {
        // Same stream count check as connect, since a mode change restarts the stream.
        int streams = count(53266);
        app.tap(dialogButton);
        app.idle(200);
        app.tap(modeButton);
        // Resolves the label name to the app's string resource, so the preview text is compared in
        // the running locale.
        String name = app.string(app.activity().getResources().getIdentifier(label, "string", app.activity().getPackageName()));
        assertTrue(label, until(() -> count(53266) > streams && text(R.id.tv_mode).equals(name)
                && app.find(app.string(R.string.loading)) == null, 8000));
        // The camera takes changes again 1 s after a mode change.
        later(600);
    }

    /** The files the camera added since before: so many, all of the kind, each in the camera's file list. */
    private void assertNewFilesListed(List<String> before, int count, String suffix) throws Exception {
        // removeAll leaves only names that were not on the card before. There must be exactly
        // count of them, each with the suffix and each among the names of the list adapter's JSON
        // items.
        List<String> added = cardNames();
        added.removeAll(before);
        assertEquals(count, added.size());
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));
        ListView list = (ListView) app.activity().findViewById(R.id.lst_file);
        assertTrue(until(() -> list.getAdapter().getCount() == before.size() + count, 5000));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
        }
        for (String name : added) {
            assertTrue(name, name.endsWith(suffix) && listed.contains(name));
        }
    }

    /**
     * Reads the integer type field of the broadcast's JSON, or -1 when the text is not JSON or has
     * no integer type.
     */
    private static int type(String rtnMsg) {
        try {
            return new JSONObject(rtnMsg).getInt("type");
        } catch (org.json.JSONException e) {
            return -1;
        }
    }

    /**
     * How many of the recorded events are of this type.
     */
    private int count(int type) {
        int n = 0;
        for (int t : events) {
            if (t == type) {
                n++;
            }
        }
        return n;
    }

    private String text(int id) {
        return ((TextView) app.activity().findViewById(id)).getText().toString();
    }

    /**
     * Reads "mm:ss" as seconds, e.g. "01:05" gives 65.
     */
    private int seconds(int id) {
        String[] mmss = text(id).split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    /** The value shown next to a setting's name, or null. */
    private String settingValue(String name) {
        View nameView = app.find(name);
        if (nameView == null) {
            return null;
        }
        return ((TextView) ((View) nameView.getParent()).findViewById(R.id.item_value)).getText().toString();
    }

    /**
     * row counts laid-out children of the list, not adapter positions.
     */
    private static String status(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_status)).getText().toString();
    }

    /**
     * True when every laid-out row has a thumbnail drawable, and also for an empty list.
     */
    private static boolean thumbnailsShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.item_thumb)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * File names as CameraStorage.files() lists them, read directly from the card.
     */
    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        for (File f : standin.CameraStorage.files()) {
            names.add(f.getName());
        }
        return names;
    }

    /** A finger put down on the seek bar at fraction of its width and lifted there. */
    private void drag(SeekBar bar, float fraction) {
        // x lies at the fraction of the track between the paddings. A bar 300 wide with 16 padding
        // on each side gives 16 + 0.5 × 268 = 150 at 0.5. The finger comes up 50 ms after it went
        // down, at the same point.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Idles until the app's clock has run ms further. */
    private void later(long ms) throws Exception {
        // The target is on SystemClock's uptime, which moves as the looper idles. The wall-clock
        // limit is four times ms, e.g. 2400 ms for later(600), and its result is ignored.
        long end = SystemClock.uptimeMillis() + ms;
        until(() -> SystemClock.uptimeMillis() >= end, ms * 4);
    }

    /** Idles until the condition holds, at most ms milliseconds. */
    private boolean until(Callable<Boolean> condition, long ms) throws Exception {
        // Checks before idling, so a condition that already holds returns true at once. Otherwise
        // it idles 100 ms per pass and returns false once the wall clock is past end.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            app.idle(100);
        }
        return true;
    }

    /**
     * A thumbnail request made with null for both of its last two arguments must leave the
     * thumbnail cache's running state for that name and size within 3 s.
     */
    @Test
    public void aThumbnailAskedWithNoThumbUrlEnds() throws Exception {
        connect();
        W18DVToolApi.getFileExtInfos(120, 90, "PICT0001.jpg", "/DCIM/PICT0001.jpg", null, null);
        assertTrue(until(() -> !DeviceController.getInstance().thumbnailCache.isRunning("PICT0001.jpg", 120, 90), 3000));
    }

    /**
     * Back during two downloads must show the please-wait toast, keep the download screen open and
     * let the second row reach the success status.
     */
    @Test
    public void backWhileFilesDownloadKeepsTheDownloadScreen() throws Exception {
        connect();
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));
        app.idle(500);
        app.tap("btn_select");
        app.tap("MOVI0001.mp4");
        app.tap("PICT0002.jpg");
        app.tap("btn_download");
        assertTrue(app.waitFor(DownloadActivity.class, 3000));
        app.tap("back");
        assertTrue(app.waitForToast(app.string(R.string.doenloading_plz_wait), 500));
        String done = app.string(R.string.download_status) + app.string(R.string.download_success);
        assertTrue(until(() -> app.activity() instanceof DownloadActivity
                && done.equals(status((ListView) app.activity().findViewById(R.id.lst_download), 1)), 8000));
    }

    /**
     * Back is tapped before the player's start is due, so 6 s later the playback video state must
     * still read 0.
     */
    @Test
    public void aCameraVideoClosedBeforeItStartsDoesNotPlay() throws Exception {
        connect();
        app.tap("btn_gofile");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));
        app.idle(500);
        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayVideoActivity.class, 3000));
        app.tap("Back");
        assertTrue(app.waitFor(FileDevActivity.class, 3000));
        // The start was due 5 s after the player opened.
        later(6000);
        assertEquals(0, W18DVToolApi.getPlaybackVideoState());
    }

    /**
     * Checks the local player four ways: closed before its start it plays nothing, hidden while
     * playing it pauses and then resumes, paused by the user it stays paused after a return, and
     * with its file gone it fails with play_err and no loading dialog left.
     */
    @Test
    public void localPlayerStopsWhenClosedPausesWhenHiddenAndClosesTheLoadingOnAFailedStart() throws Exception {
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()));
        File video = new File(album, "MOVI0002.mp4");
        Files.copy(new File(card, "MOVI0002.mp4").toPath(), video.toPath());
        app.tap("btn_file");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));
        app.idle(300);

        // Closed before its start, due 1 s after it opened: nothing plays.
        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayLocalVideoActivity.class, 2000));
        app.tap("Back");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));
        later(1500);
        assertEquals(0, W18DVToolApi.getPlaybackLocalVideoState());

        app.tap("MOVI0002.mp4");
        assertTrue(app.waitFor(LYPlayLocalVideoActivity.class, 2000));
        assertTrue(until(() -> seconds(R.id.time_current) >= 1, 6000));

        // Away while playing: paused there, playing again on return.
        ActivityController<? extends Activity> player = top();
        // Drives the player activity's lifecycle directly through its controller, as leaving the
        // app would. The playback state must then read 3.
        player.pause().stop();
        app.idle(1500);
        assertEquals(3, W18DVToolApi.getPlaybackLocalVideoState());
        player.restart().resume();
        int away = seconds(R.id.time_current);
        assertTrue(until(() -> seconds(R.id.time_current) > away, 3000));

        // Paused by the user: still paused after a return.
        app.tap("playback");
        app.idle(1200);
        int paused = seconds(R.id.time_current);
        player.pause().stop();
        player.restart().resume();
        app.idle(1500);
        assertEquals(paused, seconds(R.id.time_current));
        app.tap("Back");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));

        // The file is gone when the start comes.
        app.tap("MOVI0002.mp4");
        // The file is deleted right after the tap, before the player screen has started playing
        // it.
        assertTrue(video.delete());
        assertTrue(app.waitFor(LYPlayLocalVideoActivity.class, 2000));
        assertTrue(app.waitForToast(app.string(R.string.play_err), 2000));
        assertNull(app.find(app.string(R.string.loading)));
    }

    private ActivityController<? extends Activity> top() {
        // The last controller in the driver's stack, i.e. the activity on top.
        return app.stack.get(app.stack.size() - 1);
    }
}
