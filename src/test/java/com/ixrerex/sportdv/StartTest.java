/*
 * Runs the app as a first-time user would, with no camera connected: Standins.start sets
 * camera.host before AppDriver starts the app. It checks that the connect screen recovers after a
 * timeout and that the files button lists the album folder.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.file.FileLocalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The app as a new user meets it, with no camera in range. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // Must run before the app starts, so that camera.host is already set when the first
        // connect is attempted.
        Standins.start();
        app = new AppDriver().start();
    }

    @Test
    public void connectWithNoCameraShowsLoadingThenOvertimeAndConnectWorksAgain() throws Exception {
        app.tap("btn_connect");
        assertTrue(app.screen().contains(app.string(R.string.loading)));
        // The timeout toast may take up to 16 s; after it, the loading text must be gone, and a
        // second tap must show it again, which shows connect still works after a timeout.
        assertTrue(app.waitForToast(app.string(R.string.connect_overtime), 16000));
        app.idle(200);
        assertFalse(app.screen().contains(app.string(R.string.loading)));

        app.tap("btn_connect");
        assertTrue(app.screen().contains(app.string(R.string.loading)));
    }

    @Test
    public void filesListsTheDownloadFolderAndBackReturnsToConnect() throws Exception {
        File album = new File(GlobalParams.getAlbumPath(RuntimeEnvironment.getApplication()));
        // Two sample files are copied into the album folder that downloads go to; Files.copy
        // throws if a file of that name is already there.
        Files.copy(new File("stubs/sample/PICT0001.jpg").toPath(), new File(album, "PICT0001.jpg").toPath());
        Files.copy(new File("stubs/sample/MOVI0001.mp4").toPath(), new File(album, "MOVI0001.mp4").toPath());

        app.tap("btn_file");
        assertTrue(app.waitFor(FileLocalActivity.class, 2000));
        app.idle(300);
        assertNotNull(app.find("PICT0001.jpg"));
        assertNotNull(app.find("MOVI0001.mp4"));

        app.tap("back");
        assertTrue(app.waitFor(ConnectActivity.class, 2000));
    }
}
