package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18DVToolApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A V316 camera through the app's screens: the jobs of BridgeCameraCases, and its settings grouped by mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class V316CameraTest extends BridgeCameraCases {
    @Override
    protected String family() {
        return "V316";
    }

    @Override
    protected boolean[] batterySwitchVideoThumbs() {
        return new boolean[]{true, false, true};
    }

    @Override
    protected String[] listSetting() {
        return new String[]{"Screen saver", "Off", "3 min"};
    }

    @Test
    public void settingsShowTheCamerasValuesAndAListAndAnOnOffChange() throws Exception {
        openSettings();
        assertEquals("4K 30fps", value("Video resolution"));
        choose("Screen saver", "3 min");
        assertTrue(until(() -> "3 min".equals(value("Screen saver")) && !loading(), 5000));
        choose("Key sound", "Off");
        assertTrue(until(() -> app.string(R.string.value_off).equals(value("Key sound")) && !loading(), 5000));
    }

    /** The settings are grouped by device mode, which has no app mode 4: a photo mode shows its own group. */
    @Test
    public void settingsInAPhotoModeShowThatModesGroupAndTheSystemGroupOnce() throws Exception {
        mode("btn_set_capturemode", "btn_c_timer", R.string.capture_timer);
        openSettings();
        assertEquals("16M", value("Photo resolution"));
        assertEquals("3 s", value("Self-timer"));
        assertNull(app.find("Burst"));
        // the self-timer group (2 rows) and the system group (7 rows)
        assertEquals(9, ((AdapterView<?>) app.find("lst_settings")).getCount());
    }

    /** Video mode's table has one item, so the getters of a mode's second item read their default. */
    @Test
    public void aOneItemModeAnswersTheSecondItemGettersWithZero() {
        DVCtrlApi ctrl = W18DVToolApi.getDVCtrl();
        assertEquals(0, ctrl.getRecordLoopTimeValue());
        assertEquals(0, ctrl.getRecordLapseTimeValue());
        assertEquals(0, ctrl.getCaptureAutoTimeValue());
        assertEquals(0, ctrl.getCaptureMotionTimeValue());
        assertEquals(0, ctrl.getCaptureTimerTimeValue());
    }
}
