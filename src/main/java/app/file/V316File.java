/*
 * Describes one file on a camera that serves media over HTTP under a "/" path tree. The
 * constructor derives the name from the last path segment. It also derives the thumbnail and, for
 * videos, a secondary-video path by swapping the file extension. toJson prefixes each path with
 * the camera base address. It writes no size.
 */
package app.file;

import app.camera.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class V316File {
    private String path;
    private long time;
    private String type;
    private String name;

    private String thumbUrl;
    private String secVideoUrl;

    private String extractName() {
        String[] arr = this.path.split("/");
        if (arr != null && arr.length > 0) {
            return arr[arr.length-1];
        }
        return "";
    }

    /**
     * Both recognised extensions map to the same "/mnt/extsd/DCIM/100MEDIA/" folder. A name
     * containing neither JPG nor MP4 gives "".
     */
    public static String buildPath(String filename) {
        String path = "";
        if (filename.toUpperCase().contains("JPG")) {
            path = "/mnt/extsd/DCIM/100MEDIA/" + filename;
        } else if (filename.toUpperCase().contains("MP4")) {
            path = "/mnt/extsd/DCIM/100MEDIA/" + filename;
        }
        return path;
    }

    public JSONObject toJson() {
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("name", name);
            json_object.put("type", type);
            // Each stored path is appended to the base from AppConfig.camera for this default
            // address.
            json_object.put("url", AppConfig.camera("http://192.168.10.1:8082/file/media/") + path);
            if (!"".equals(secVideoUrl)) {
                json_object.put("url_sec_video", AppConfig.camera("http://192.168.10.1:8082/file/media/") + secVideoUrl);
            }
            if (!"".equals(thumbUrl)) {
                json_object.put("url_thumb_pic", AppConfig.camera("http://192.168.10.1:8082/file/media/") + thumbUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_object;
    }

    /**
     * type must be non-null, because it is compared with equals below. Unlike MstarFile, the type
     * passed in is never changed from the name.
     */
    public V316File(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        this.name = extractName();
        this.thumbUrl = "";
        this.secVideoUrl = "";

        // The extension swap is a case-sensitive replace. ".../A.mp4" becomes ".../A.thm" and
        // ".../A.sec", but ".../A.MP4" is left unchanged, so thumbUrl then equals the path itself.
        if (type.equals("video")){
            this.thumbUrl = path.replace(".mp4",".thm");
            this.secVideoUrl = path.replace(".mp4",".sec");
        }else {
            // Any type other than "video" is treated as a photo, and no secondary-video path is
            // set.
            this.thumbUrl = path.replace(".jpg",".thm");
        }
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
