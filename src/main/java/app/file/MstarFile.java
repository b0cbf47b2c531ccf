/*
 * Describes one file on a camera whose paths use "$" as the separator. The constructor takes the
 * last "/" segment of the path as the name and sets type to photo or video from that name.
 * Thumbnail and secondary-video paths start empty and are filled only through the setters. toJson
 * prefixes each stored path with the camera base address, and leaves out any of those two paths
 * that is still empty.
 */
package app.file;

import app.camera.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MstarFile {
    private String path;
    private long size;
    private long time;
    private String type;
    private String name;

    private String thumbUrl;
    private String secVideoUrl;

    /**
     * Returns the text after the last "/". A path with no "/" comes back whole, and a trailing "/"
     * is ignored because split drops trailing empty strings. A path of only "/" gives an empty
     * array, so the result is "".
     */
    private String extractName() {
        String[] arr = this.path.split("/");
        if (arr != null && arr.length > 0) {
            return arr[arr.length-1];
        }
        return "";
    }

    /**
     * Names containing JPG or MP4 get the same "$"-separated prefix; any other name gives "". A
     * path built here has no "/", so extractName on it returns the whole path.
     */
    public static String buildPath(String filename) {
        String path = "";
        if (filename.toUpperCase().contains("JPG")) {
            path = "$mnt$mmc$DCIM$100MEDIA$" + filename;
        } else if (filename.toUpperCase().contains("MP4")) {
            path = "$mnt$mmc$DCIM$100MEDIA$" + filename;
        }
        return path;
    }

    public JSONObject toJson() {
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("name", name);
            json_object.put("type", type);
            // Each URL is the base returned by AppConfig.camera, given this default address, with
            // the stored path appended directly. So the base must end where the path can follow.
            json_object.put("url", AppConfig.camera("http://192.168.1.1") + path);
            // size stays 0 unless setSize was called before this.
            json_object.put("size", size);
            if (!"".equals(secVideoUrl)) {
                json_object.put("url_sec_video", AppConfig.camera("http://192.168.1.1") + secVideoUrl);
            }
            if (!"".equals(thumbUrl)) {
                json_object.put("url_thumb_pic", AppConfig.camera("http://192.168.1.1") + thumbUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_object;
    }

    /**
     * The type argument is kept only when the name contains neither JPG nor MP4. Otherwise it is
     * overwritten with "photo" or "video".
     */
    public MstarFile(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        this.name = extractName();
        this.thumbUrl = "";
        this.secVideoUrl = "";

        if (this.name.toUpperCase().contains("JPG")) {
            this.type = "photo";
        } else if (this.name.toUpperCase().contains("MP4")) {
            this.type = "video";
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSecVideoUrl(String secVideoUrl) {
        this.secVideoUrl = secVideoUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public String toString() {
        return "XFFile_V316{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", url_thumb_pic='" + thumbUrl + '\'' +
                ", url_sec_video='" + secVideoUrl + '\'' +
                '}';
    }
}
