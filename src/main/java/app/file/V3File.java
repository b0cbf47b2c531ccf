/*
 * Describes one media file on a V3 camera, made from its device path, time and type. The name is
 * taken from the path, and toJson gives the name, the type and a download URL on the camera's HTTP
 * address, which AppConfig.camera can redirect.
 */
package app.file;

import app.camera.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class V3File {
    private String path;
    private long time;
    private String type;
    private String name;

    private String thumbUrl;

    /**
     * Returns the text after the last "/"; "/mnt/extsd/video/A.MP4" gives "A.MP4".
     */
    private String extractName() {
        String[] arr = this.path.split("/");
        if (arr != null && arr.length > 0) {
            return arr[arr.length-1];
        }
        return "";
    }

    /**
     * The match is case-insensitive and can fall anywhere in the name, and JPG is tested first. So
     * "a.jpg" gives "/mnt/extsd/photo/a.jpg", and a name with neither gives "".
     */
    public static String buildPath(String filename) {
        String path = "";
        if (filename.toUpperCase().contains("JPG")) {
            path = "/mnt/extsd/photo/" + filename;
        } else if (filename.toUpperCase().contains("MP4")) {
            path = "/mnt/extsd/video/" + filename;
        }
        return path;
    }

    public JSONObject toJson() {
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("name", name);
            json_object.put("type", type);
            json_object.put("url", AppConfig.camera("http://192.168.100.1:80") + path);
            if (!"".equals(thumbUrl)) {
                json_object.put("url_thumb_pic", AppConfig.camera("http://192.168.100.1:80") + thumbUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_object;
    }

    public V3File(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        // This runs after path is assigned, since extractName reads it.
        this.name = extractName();
        this.thumbUrl = "";
    }

    @Override
    public String toString() {
        return "XFFile_V3{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type=" + type +
                ", name='" + name + '\'' +
                '}';
    }
}
