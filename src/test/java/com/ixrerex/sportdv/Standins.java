package com.ixrerex.sportdv;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Points the app at the stand-in camera chosen by standin.family, on a copy of the sample card unless standin.dir is given. */
public class Standins {
    public static void start() throws IOException {
        // Loads the native image decoder on the main thread before the app decodes thumbnails on several
        // threads at once: a first load from background threads can abort the host process.
        android.graphics.BitmapFactory.decodeFile("stubs/sample/PICT0001.jpg");
        if (System.getProperty("standin.dir") == null) {
            File card = new File("target/standin-card");
            card.mkdirs();
            for (File f : card.listFiles()) {
                f.delete();
            }
            for (File f : new File("stubs/sample").listFiles()) {
                Files.copy(f.toPath(), new File(card, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.setProperty("standin.dir", card.getPath());
        }
        String family = standin.CameraStorage.family();
        if (System.getProperty("camera.host") == null && !family.isEmpty() && !family.equals("LY")) {
            System.setProperty("camera.host", standin.CameraWebServer.start());
        }
        if (System.getProperty("camera.host") == null) {
            // No camera in range: a port on this machine where nothing listens.
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("camera.host", "127.0.0.1:" + closed.getLocalPort());
            }
        }
    }
}
