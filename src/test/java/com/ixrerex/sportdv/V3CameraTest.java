package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** A V3 camera through the app's screens: the jobs of BridgeCameraCases, and what only V3 offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class V3CameraTest extends BridgeCameraCases {
    @Override
    protected String family() {
        return "V3";
    }

    @Override
    protected boolean[] batterySwitchVideoThumbs() {
        return new boolean[]{false, true, false};
    }

    @Override
    protected String[] listSetting() {
        return new String[]{"White balance", "Auto", "Cloudy"};
    }

    @Test
    public void settingsShowTheCamerasValuesAndAListAndAnOnOffChange() throws Exception {
        openSettings();
        assertEquals("4K 30fps", value("Video resolution"));
        assertEquals("Off", value("Loop recording"));
        assertEquals("16M", value("Photo resolution"));
        choose("White balance", "Cloudy");
        assertTrue(until(() -> "Cloudy".equals(value("White balance")) && !loading(), 5000));
        choose("Record sound", "Off");
        assertTrue(until(() -> app.string(R.string.value_off).equals(value("Record sound")) && !loading(), 5000));
    }

    @Test
    public void switchCameraIsTakenByTheCamera() throws Exception {
        app.tap("btn_change_cam");
        app.idle(500);
        assertFalse(app.waitForToast(app.string(R.string.change_cam_err), 100));
    }

    @Test
    public void wifiNameAndPasswordResetClosesTheApp() throws Exception {
        typeWifi("MyCamera_1", "secret-12", "secret-12");
        assertTrue(app.waitForToast(app.string(R.string.wifi_set_success_restart), 100));
        assertTrue(loading());
        assertTrue(until(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
    }

    @Test
    public void wifiPasswordsOfFiveCharactersOrThatDifferAreRefused() throws Exception {
        typeWifi("MyCamera_1", "abc12", "abc12");
        assertTrue(app.waitForToast(app.string(R.string.wifi_regx), 100));
        typeWifi("MyCamera_1", "secret-12", "secret-13");
        assertTrue(app.waitForToast(app.string(R.string.wifi_not_equal), 100));
        assertTrue(app.find("btn_confirm") != null);
        assertFalse(loading());
    }

    private void typeWifi(String ssid, String password, String repeat) throws Exception {
        if (app.find("btn_confirm") == null) {
            openSettings();
            app.tap(app.string(R.string.wifi_reset));
        }
        app.tap("tv_content1=" + ssid);
        app.tap("tv_content2=" + password);
        app.tap("tv_content3=" + repeat);
        app.tap("btn_confirm");
    }
}
