package data;

/**
 * The V316 camera's file-index database (table MediaFile100).
 */
public class V316FileIndexDb {
    public static String path = "http://192.168.10.1:8082/file/media/mnt/extsd/DCIM/media.db";
}
