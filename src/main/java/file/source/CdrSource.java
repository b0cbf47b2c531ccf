/*
 * Reads records from the CdrFile table of the SQLite database set by setDbPath, newest time first,
 * and turns each row into a V3File's JSON. Every query opens the database, reads from it, then
 * closes the cursor and the database, so no connection is held between calls.
 */
package file.source;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.file.V3File;

import data.DatabaseHelper;

import org.json.JSONArray;

public class CdrSource implements FileSource {
    private String dbPath = "";

    @Override
    public JSONArray listAll() {
        return queryRows("SELECT * FROM CdrFile ORDER BY time DESC");
    }

    @Override
    public JSONArray listRange(int startIndex, int itemCount) {
        // Paging is done in SQL. listRange(20, 10) gives LIMIT 10 OFFSET 20, which is the 21st to
        // 30th rows by descending time.
        String sql = "SELECT * FROM CdrFile ORDER BY time DESC LIMIT " + itemCount + " OFFSET " + startIndex;
        return queryRows(sql);
    }

    @Override
    public JSONArray listRecent(int count) {
        return listRange(0, count);
    }

    private JSONArray queryRows(String sql) {
        // Stays null when the database cannot be opened, so callers get null rather than an empty
        // array; an empty table gives an empty array.
        JSONArray jArray = null;
        SQLiteDatabase db = DatabaseHelper.open(this.dbPath);
        if (null != db && null != sql && !"".equals(sql)) {
            jArray = new JSONArray();
            Cursor cursor = DatabaseHelper.query(db, sql);
            while (cursor.moveToNext()) {
                // Relies on column order: path first, then time as a long, then the file type
                // string.
                String path = cursor.getString(0);
                long time = cursor.getLong(1);
                String fileType = cursor.getString(2);
                V3File file = new V3File(path, time, fileType);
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
        String sql = "SELECT COUNT(*) FROM CdrFile";
        return queryCount(sql);
    }

    private int queryCount(String sql) {
        // Zero is also returned when the database cannot be opened.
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
