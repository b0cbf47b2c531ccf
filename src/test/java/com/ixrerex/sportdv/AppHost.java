package com.ixrerex.sportdv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: runs the app in its host, Robolectric (see README). Properties: taps (comma-separated view id
 * names, "back", texts of list rows and dialog buttons, or id=text to type into a field), wait (ms between taps,
 * default 3000), standin.family, standin.dir and camera.host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void run() throws Exception {
        Standins.start();
        AppDriver driver = new AppDriver().start();
        long wait = Long.getLong("wait", 3000);
        show(driver, 0, "start");
        String taps = System.getProperty("taps", "");
        int n = 0;
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            if (driver.activity() == null) {
                break; // the app closed its last screen
            }
            System.out.println("-- tap " + tap);
            driver.tap(tap.trim());
            driver.idle(wait);
            show(driver, ++n, tap.trim());
        }
    }

    private static void show(AppDriver driver, int n, String name) throws Exception {
        System.out.print(driver.screen());
        if (driver.activity() == null) {
            return;
        }
        File png = driver.png(new File("target/screens/" + String.format("%02d-%s.png", n, name.replaceAll("\\W", "_"))));
        System.out.println("[png] " + png);
    }
}
