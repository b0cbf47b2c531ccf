package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Opens the file-index database copied from the camera, read-only.
 */
public class DatabaseHelper {
    /**
     * Returns null when the file cannot be opened.
     */
    public static SQLiteDatabase open(String path) {
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return null;
        }
    }

    public static Cursor query(SQLiteDatabase db, String sql) {
        return db.rawQuery(sql, null);
    }

    public static void close(Cursor cursor) {
        cursor.close();
    }

    public static void close(SQLiteDatabase db) {
        db.close();
    }
}
