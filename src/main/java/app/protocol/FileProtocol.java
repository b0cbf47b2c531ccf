/*
 * Picks one file-source backend from a device type string and forwards every listing call to it:
 * count, a page, the most recent items, or all files. Setup calls pass the source object and the
 * database path to the same backend.
 */
package app.protocol;

import file.source.CameraPlaybackSource;
import file.source.CdrSource;
import file.source.DcfSource;
import file.source.FileSource;
import file.source.MediaFileSource;

import org.json.JSONArray;

public class FileProtocol {
    private FileSource protocol;

    /**
     * The match is exact and case-sensitive. Any string other than the four handled ones leaves
     * protocol null, and every later call then throws NullPointerException.
     */
    public FileProtocol(String type) {
        if (type.equals("V3"))
            this.protocol = new CdrSource();
        else if (type.equals("V316"))
            this.protocol = new MediaFileSource();
        else if (type.equals("MSTAR01"))
            this.protocol = new DcfSource();
        else if (type.equals("LY"))
            this.protocol = new CameraPlaybackSource();
    }

    public int getCount() {
        return this.protocol.count();
    }

    public JSONArray getPage(int startIndex, int itemCount) {
        return this.protocol.listRange(startIndex, itemCount);
    }

    public JSONArray getItems(int count) {
        return this.protocol.listRecent(count);
    }

    public void setSource(Object source) {
        this.protocol.setSource(source);
    }

    public void setDbPath(String dbPath) {
        this.protocol.setDbPath(dbPath);
    }

    public JSONArray getFiles() {
        return this.protocol.listAll();
    }

}
