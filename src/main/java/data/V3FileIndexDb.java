package data;

/**
 * The V3 camera's file-index database (table CdrFile).
 */
public class V3FileIndexDb {
    public static String path = "http://192.168.100.1:80/data/cdr.db";
}
