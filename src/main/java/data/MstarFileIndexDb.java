package data;

/**
 * The MSTAR01 camera's file-index database (table DCF).
 */
public class MstarFileIndexDb {
    public static String path = "http://192.168.1.1/customer/dcf.db";
}
