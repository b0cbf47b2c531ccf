/*
 * Calls the SDK layer directly, through W18DVToolApi, DeviceController, LySetDao, DownloadManager
 * and the thumbnail cache, with no screens and no camera connected. Where a test needs the
 * network, it starts a JDK HttpServer on a free loopback port and stops it before asserting. Tests
 * that put a CameraState into the DeviceController singleton set it back to null at the end,
 * because the singleton outlives the test. Results from background work are polled with short
 * sleeps and bounded loop counts, so a hang ends in a failed assertion.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.lanterel.api.W18DLToolCallbackListener;
import com.lanterel.api.W18DVToolApi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.camera.DeviceController;
import app.setting.LySetDao;
import app.thumbnail.ThumbnailTask;
import devicestate.CameraState;
import download.DownloadManager;
import standin.BridgeCamera;

/** The SDK layer through its own entry points, with no camera in range. */
@RunWith(RobolectricTestRunner.class)
public class SdkLayerTest {
    /**
     * The Robolectric application is the context passed to every SDK entry point here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchWithNoCameraProbesCameraHostThenReportsFailure() throws Exception {
        // The server answers 404 to every path but records each one, so the test can check which
        // files the search asked for.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, and camera.host sends the SDK's search to this
        // server.
        System.setProperty("camera.host", "127.0.0.1:" + server.getAddress().getPort());
        List<Integer> types = new CopyOnWriteArrayList<>();
        // Search results come as W18RTNMSG broadcasts whose rtnMsg extra is JSON with a numeric
        // type; the receiver collects the types.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    types.add(new JSONObject(intent.getStringExtra("rtnMsg")).getInt("type"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("W18RTNMSG"), Context.RECEIVER_EXPORTED);
        W18DVToolApi.initTool(app);

        W18DVToolApi.searchDevice();
        // A second search while the first is still running is refused with -5.
        assertEquals(-5, W18DVToolApi.searchDevice());
        // Up to 200 rounds of a 50 ms sleep plus 50 ms of main-looper time, about 10 s, waiting
        // for type 12290. The looper must be advanced, because Robolectric delivers broadcasts on
        // the main looper only when it runs.
        for (int i = 0; i < 200 && !types.contains(12290); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        server.stop(0);
        assertTrue(types.contains(12290));
        assertTrue(asked.containsAll(Arrays.asList("/system/build.prop", "/usr/share/app/sdv/build_info.lua",
                "/customer/UI/release/assets/default/raw/menu/user_menus_setting")));
    }

    @Test
    public void previewAndPlaybackRefuseWithoutDeviceOrView() {
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        // With no device, preview and playback calls return -3 and the playback state is 0. A null
        // view gives -7, the preview height is -1, and local playback gives -8.
        assertEquals(-3, dc.startPreview(""));
        assertEquals(-3, dc.startPlayback("/DCIM/MOVI0001.mp4"));
        assertEquals(-3, dc.pausePlayback());
        assertEquals(-3, dc.stopPreviewStream());
        assertEquals(0, dc.getPlaybackVideoState());
        assertEquals(-7, dc.initPreviewView(app, null, 640, 360));
        assertEquals(-1, dc.getPreviewHeight());
        assertEquals(-8, dc.startLocalPlayback("/sdcard/a.mp4"));

        // A device with sessionId 0 moves the preview and playback failure from -3 to -8. The
        // device is set back to null so later tests on the singleton see none.
        dc.device = new CameraState();
        dc.device.sessionId = 0;
        assertEquals(-8, dc.startPreview(""));
        assertEquals(-8, dc.startPlayback("/DCIM/MOVI0001.mp4"));
        dc.device = null;
    }

    @Test
    public void computeFitRectCentresTheFrameBetweenEqualBars() {
        // The expected rects follow integer arithmetic with equal bars: 1080*1000/1920 = 562 high,
        // top (1000-562)/2 = 219, bottom 1000-219 = 781. Likewise, 100*200/160 = 125 wide, left
        // (500-125)/2 = 187, right 500-187 = 313.
        assertEquals(new Rect(0, 219, 1000, 781), DeviceController.computeFitRect(1920, 1080, 1000, 1000));
        assertEquals(new Rect(187, 0, 313, 200), DeviceController.computeFitRect(100, 160, 500, 200));
        assertEquals(new Rect(0, 0, 640, 360), DeviceController.computeFitRect(1280, 720, 640, 360));
    }

    @Test
    public void lySettingsComeInNinePagesInTheLanguageOfTheLocale() throws Exception {
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        CameraState camera = new CameraState();
        // One size the table knows and one it does not: the expected values show 1920x1080 60
        // turned into 1080P / 60fps and the unknown one passed through as it is.
        camera.supportedVideoSizes = Arrays.asList("1920x1080 60", "9999x9999 1");
        camera.supportedImageSizes = Arrays.asList("1600x1200");
        dc.device = camera;

        JSONArray english = load(dc, "en-rUS");
        assertEquals(9, english.length());
        JSONObject videoSize = english.getJSONArray(0).getJSONObject(0);
        assertEquals("video_size", videoSize.getString("tag"));
        assertEquals("Video size", videoSize.getString("name"));
        // JSONArray.toString escapes / as \/, hence the backslash in the expected text.
        assertEquals("[\"1080P \\/ 60fps\",\"9999x9999 1\"]", videoSize.getJSONArray("values").toString());
        // Under zh-rTW the name stays English, while zh-rCN gives a different name.
        assertEquals("Video size", load(dc, "zh-rTW").getJSONArray(0).getJSONObject(0).getString("name"));
        assertNotEquals("Video size", load(dc, "zh-rCN").getJSONArray(0).getJSONObject(0).getString("name"));
        dc.device = null;
    }

    /**
     * Switches the Robolectric locale, then builds a new LySetDao whose loadSets fills the list in
     * the background. It polls up to 100 times at 20 ms for nine pages and returns whatever exists
     * by then, so the length assertion catches a timeout.
     */
    private JSONArray load(DeviceController dc, String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        LySetDao dao = new LySetDao(dc);
        dao.loadSets();
        for (int i = 0; i < 100 && dao.getSetList().length() < 9; i++) {
            Thread.sleep(20);
        }
        return dao.getSetList();
    }

    @Test
    public void previewSizeIsTheViewsAspectWidthByHeight() {
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        // A 640x360 view is expected to become the ratio 16:9, which is 640 and 360 each divided
        // by 40, and the same ratio is read back through W18DVToolApi. A null view still gives -7
        // after a real one was set.
        assertEquals(0, dc.initPreviewView(app, new RelativeLayout(app), 640, 360));
        assertEquals(16, dc.getPreviewWidth());
        assertEquals(9, dc.getPreviewHeight());
        assertEquals(16, W18DVToolApi.getRenderViewRatioWidth());
        assertEquals(9, W18DVToolApi.getRenderViewRatioHeight());
        assertEquals(-7, dc.initPreviewView(app, null, 640, 360));
    }

    @Test
    public void sendIoCtrlToAnLyCameraIsRefused() {
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        dc.device = new CameraState();
        dc.device.sessionId = 0;
        // With devType LY, sendIoCtrl returns -1 even with a device present. Both fields are reset
        // afterwards for the other tests.
        dc.deviceInfo.devType = "LY";
        assertEquals(-1, dc.sendIoCtrl(0xA012, 0));
        dc.deviceInfo.devType = "";
        dc.device = null;
    }

    @Test
    public void nativeCodesWithNoPreviewViewOrFileListAreIgnored() {
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        assertEquals(-1, dc.getPreviewWidth());
        // Feeds native message codes straight to BridgeCamera.listener; the test passes as long as
        // none of these calls throws.
        BridgeCamera.listener.callbackMsgRtn(0, new byte[0], 0xD010, null, 0);
        BridgeCamera.listener.callbackMsgRtn(0, new byte[0], 0xD012, null, 0);
        // a V316 thumbnail reply that comes after release
        BridgeCamera.listener.callbackMsgRtn(0, new byte[320], 0x732, null, 0);
    }

    @Test
    public void downloadsReplaceAPartialFileFailWithNoLengthAndCanBeAskedAgainAfterExit() throws Exception {
        // Requests to /slow wait on the latch for up to 5 s, /chunked has no length, and every
        // other path sends the ten bytes at once.
        byte[] body = "0123456789".getBytes();
        CountDownLatch slow = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            try {
                // A timeout of 0 makes await return at once for paths other than /slow.
                slow.await(path.equals("/slow") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // a length of 0 sends the body chunked, with no Content-Length
            x.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        // A cached thread pool lets the held /slow request run alongside the others instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File dir = Files.createTempDirectory("downloads").toFile();
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadManager manager = new DownloadManager();
        // Records start, done, fail and cancel events by file name, and ignores progress and
        // speed.
        manager.setCallback(new W18DLToolCallbackListener() {
            public void downloadStartRtn(String name) { events.add("start " + name); }
            public void downloadSuccessRtn(String name, String path) { events.add("done " + name); }
            public void downloadFailRtn(String name) { events.add("fail " + name); }
            public void downloadProgressRtn(String name, float progress) {}
            public void downloadSpeedRtn(String name, long speed) {}
            public void downloadCancelRtn(String name) { events.add("cancel " + name); }
        });

        // A leftover a.jpg_DLTMP must be replaced: a.jpg has to end up holding exactly the ten
        // served bytes, not this text.
        Files.write(new File(dir, "a.jpg_DLTMP").toPath(), "left from before".getBytes());
        manager.addDownload("a.jpg", base + "/a", dir.getPath());
        manager.addDownload("b.jpg", base + "/chunked", dir.getPath());
        manager.addDownload("c.jpg", base + "/slow", dir.getPath());
        manager.addDownload("d.jpg", base + "/d", dir.getPath());
        // Waits up to 5 s for c.jpg to start, so exitDownload runs while /slow is still held. The
        // latch is then released, and d.jpg, added again after the exit, must still finish.
        for (int i = 0; i < 100 && !events.contains("start c.jpg"); i++) {
            Thread.sleep(50);
        }
        manager.exitDownload();
        slow.countDown();
        manager.addDownload("d.jpg", base + "/d", dir.getPath());
        for (int i = 0; i < 100 && !events.contains("done d.jpg"); i++) {
            Thread.sleep(50);
        }
        server.stop(0);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.jpg").toPath()));
        // b.jpg is expected to fail because its response has no Content-Length. The event list is
        // the failure message, so a failing run shows every event.
        assertTrue(events.toString(), events.contains("fail b.jpg") && events.contains("done d.jpg"));
    }

    @Test
    public void anImageThumbnailWithNoThumbUrlIsMadeFromTheImage() throws Exception {
        // The server returns the sample JPEG for every path. getFileExtInfos gets the image URL
        // with a null thumbnail URL, so the thumbnail has to be made from the full image.
        byte[] jpg = Files.readAllBytes(new File("stubs/sample/PICT0001.jpg").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, jpg.length);
            x.getResponseBody().write(jpg);
            x.close();
        });
        server.start();
        DeviceController dc = DeviceController.getInstance();
        dc.initApp(app);
        W18DVToolApi.getFileExtInfos(200, 200, "PICT0001.jpg",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/PICT0001.jpg", null, null);
        // A task with the same name and 200x200 size serves as the cache lookup key; the loop
        // waits up to 5 s while that thumbnail is still being made.
        ThumbnailTask made = new ThumbnailTask("PICT0001.jpg", "200", "200", "0", "");
        for (int i = 0; i < 100 && dc.thumbnailCache.isRunning("PICT0001.jpg", 200, 200); i++) {
            Thread.sleep(50);
        }
        server.stop(0);
        assertNotNull(dc.thumbnailCache.findRecord(made));
    }
}
