/* Stands in for the iCatch SDK class ICatchFile (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.type;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A file on the camera or a local one. type: 1 photo, 2 video. The date is the file's own, "yyyyMMddTHHmmss". */
public class ICatchFile {
    private final int handle;
    private final int type;
    private final String path;
    private final String name;
    private final long size;
    private final String date;

    public ICatchFile(int handle, int type, String path, String name, long size) {
        this.handle = handle;
        this.type = type;
        this.path = path;
        this.name = name;
        this.size = size;
        this.date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(new File(path).lastModified()));
    }

    public int getFileHandle() {
        return handle;
    }

    public String getFilePath() {
        return path;
    }

    public String getFileName() {
        return name;
    }

    public long getFileSize() {
        return size;
    }

    public String getFileDate() {
        return date;
    }
}
