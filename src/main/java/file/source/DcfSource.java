/*
 * Reads entries from the DCF table of a SQLite database, highest ID first, and builds MstarFile
 * JSON with name, size, thumbnail URL and, for MP4 names, a secondary video URL. Each call opens
 * and closes the database. Row queries return null when the database cannot be opened.
 */
package file.source;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.file.MstarFile;

import data.DatabaseHelper;

import org.json.JSONArray;

public class DcfSource implements FileSource {
    private String dbPath = "";

    @Override
    public JSONArray listAll() {
        String sql = "SELECT * FROM DCF ORDER BY ID DESC";
        return queryRows(sql);
    }

    @Override
    public JSONArray listRange(int startIndex, int itemCount) {
        // listRange(0, 5) yields LIMIT 5 OFFSET 0, the five highest IDs; listRecent is exactly
        // that call.
        String sql = "SELECT * FROM DCF ORDER BY ID DESC LIMIT " + itemCount + " OFFSET " + startIndex;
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
                // Columns are read by position: name at 1, secondary video path at 2, thumbnail
                // URL at 3 and byte length at 7.
                String name = cursor.getString(1);
                String secVideoPath = cursor.getString(2);
                String thumbUrl = cursor.getString(3);
                long file_len = cursor.getLong(7);
                MstarFile file = new MstarFile(name, -1, "");
                file.setSize(file_len);
                // A substring match on the upper-cased name, so "clip.mp4" matches, as would any
                // name containing MP4 anywhere.
                if (name.toUpperCase().contains("MP4")) {
                    file.setSecVideoUrl(secVideoPath);
                }
                file.setThumbUrl(thumbUrl);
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
        String sql = "SELECT COUNT(*) FROM DCF";
        return queryCount(sql);
    }

    private int queryCount(String sql) {
        // Zero both for an empty table and for a database that fails to open.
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
