package app.file;

import com.icatchtek.reliant.customer.type.ICatchFile;

import org.json.JSONException;
import org.json.JSONObject;

public class LyFile {
    private ICatchFile source;

    public LyFile(ICatchFile file) {
        this.filePath = file.getFilePath();
        // Every "T" in the SDK date string is removed and nothing is put in its place, so the date
        // and time digits run together.
        this.time = file.getFileDate().replace("T","");
        this.fileName = file.getFileName();
        // This is a substring test on the upper-cased name, so "JPG" anywhere in the name counts,
        // not only the extension. A name matching neither test leaves type null, and put with a
        // null value stores no "type" key.
        if (fileName.toUpperCase().contains("JPG")) {
            type = "photo";
        } else if (fileName.toUpperCase().contains("MOV")) {
            type = "video";
        }
        // The two locators differ only in the trailing "&original" or "&thumbnail" flag.
        this.originUri = "tutk://fileHandle=" + file.getFileHandle() +
                "&fileName=" + file.getFileName() +
                "&fileSize=" + file.getFileSize() +
                "&original";

        this.thumbUrl = "tutk://fileHandle=" + file.getFileHandle() +
                "&fileName=" + file.getFileName() +
                "&fileSize=" + file.getFileSize() +
                "&thumbnail";
        this.secVideoUrl = "";
        this.size = file.getFileSize();
        this.source = file;
    }

    private String filePath;
    private long size = 0;
    private String time;
    private String type;
    private String fileName;
    private String originUri;
    private String thumbUrl;
    private String secVideoUrl;

    public JSONObject toJson() {
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("name", fileName);
            json_object.put("type", type);
            json_object.put("url", filePath);
            if (!"".equals(secVideoUrl)) {
            }
            if (!"".equals(thumbUrl)) {
                // The constructor always sets thumbUrl to a non-empty locator, so this key is
                // always written.
                json_object.put("url_thumb_pic", thumbUrl);
            }
            json_object.put("size", size);

            // "opt1" holds the SDK record object itself, so a consumer can reach the raw file and
            // not only these strings.
            json_object.put("opt1",source);


        } catch (JSONException e) {
            // If a put fails, the object is returned with only the keys written before the
            // failure.
            e.printStackTrace();
        }
        return json_object;
    }

    @Override
    public String toString() {
        return "XFFile_LY{" +
                "filePath='" + filePath + '\'' +
                ", time='" + time + '\'' +
                ", type='" + type + '\'' +
                ", fileName='" + fileName + '\'' +
                ", originUri='" + originUri + '\'' +
                ", url_thumb_pic='" + thumbUrl + '\'' +
                ", url_sec_video='" + secVideoUrl + '\'' +
                '}';
    }
}
