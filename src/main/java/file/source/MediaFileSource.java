/*
 * Lists media files from the MediaFile100 table of a SQLite database, highest id first, and emits
 * V316File JSON with a type guessed from the path. The database is opened and closed inside every
 * query. Row queries return null, and count returns 0, when it cannot be opened.
 */
package file.source;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.file.V316File;

import data.DatabaseHelper;

import org.json.JSONArray;

public class MediaFileSource implements FileSource {
    /**
     * Public, so it can be set directly as well as through setDbPath.
     */
    public String dbPath = "";

    @Override
    public JSONArray listAll() {
        String sql = "SELECT * FROM MediaFile100 ORDER BY id DESC";
        return queryRows(sql);
    }

    @Override
    public JSONArray listRange(int startIndex, int itemCount) {
        // Example: startIndex 40 and itemCount 20 give LIMIT 20 OFFSET 40.
        String sql = "SELECT * FROM MediaFile100 ORDER BY id DESC LIMIT " + itemCount + " OFFSET " + startIndex;
        return queryRows(sql);
    }

    @Override
    public JSONArray listRecent(int count) {
        return listRange(0, count);
    }

    private JSONArray queryRows(String sql) {
        JSONArray jArray = null;
        SQLiteDatabase db = DatabaseHelper.open(this.dbPath);
        if (null != db && null != sql && !"".equals(sql)) {
            jArray = new JSONArray();
            Cursor cursor = DatabaseHelper.query(db, sql);
            while (cursor.moveToNext()) {
                // Only the third column, the path, is read; the time is passed as 0.
                String path = cursor.getString(2);
                String fileType = "";
                // Any path containing "jpg" in any case counts as a photo, so "IMG_01.JPG" is a
                // photo and "MOV_01.MP4" is a video. Every other path, whatever its extension,
                // becomes video.
                if (path.toLowerCase().contains("jpg")) {
                    fileType = "photo";
                } else {
                    fileType = "video";
                }

                V316File file = new V316File(path, 0, fileType);
                jArray.put(file.toJson());
            }
            DatabaseHelper.close(cursor);
            DatabaseHelper.close(db);
        }

        return jArray;
    }

    @Override
    public void setSource(Object source) {

    }

    @Override
    public void setDbPath(String filePath) {
        this.dbPath = filePath;
    }

    @Override
    public int count() {
        String sql = "SELECT COUNT(*) FROM MediaFile100";
        return queryCount(sql);
    }

    private int queryCount(String sql) {
        int ret = 0;
        SQLiteDatabase db = DatabaseHelper.open(this.dbPath);
        if (null != db && null != sql && !"".equals(sql)) {
            Cursor cursor = DatabaseHelper.query(db, sql);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            DatabaseHelper.close(cursor);
            DatabaseHelper.close(db);
        }

        return ret;
    }
}
