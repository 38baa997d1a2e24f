/*
 * Stores DownloadInfo rows in the SQLite table "download", where each field has a column and rows
 * are matched by _key. Each method locks on TaskDao.class, gets the database from the helper and
 * runs one statement, so calls from download threads and other threads are serialized. _key has no
 * UNIQUE constraint, so callers check isTaskExists before insertTask to avoid duplicate rows.
 * updateTask and deleteTask act on every row with the key. Raising the helper's version drops the
 * table, and with it all saved tasks.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskDao {
    /**
     * Opens or creates the database file "download" and builds the schema on first use.
     */
    private DatabaseHelper helper;

    public TaskDao(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    /**
     * 删除任务
     */
    public boolean deleteTask(DownloadInfo downloadInfo) {
        // A null task returns false without touching the database.
        if (downloadInfo == null) return false;

        // A static lock, so all TaskDao instances share it.
        synchronized (TaskDao.class) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // Deletes every row with this key and returns true if at least one was removed.
            int ret = db.delete("download", "_key=?", new String[]{downloadInfo.key});
            db.close();
            return ret > 0;
        }
    }

    /**
     * 判断任务是否存在
     */
    public boolean isTaskExists(DownloadInfo downloadInfo) {
        if (downloadInfo == null) return false;

        synchronized (TaskDao.class) {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            int count = 0;
            // If the cursor is null or has no row, count stays 0 and the result is false.
            Cursor cursor = db.rawQuery("select count(_key) from download where _key=?", new String[]{downloadInfo.key});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                cursor.close();
            }
            db.close();
            return count != 0;
        }
    }

    /**
     * 插入任务
     */
    public boolean insertTask(DownloadInfo downloadInfo) {
        if (downloadInfo == null) return false;

        synchronized (TaskDao.class) {
            SQLiteDatabase db = this.helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Column names must match createTable. update_status and sdk_versioncode are TEXT
            // columns, so these ints are stored as text and read back with getInt.
            values.put("_key", downloadInfo.key);
            values.put("url", downloadInfo.url);
            values.put("name", downloadInfo.name);
            values.put("package_name", downloadInfo.packageName);
            values.put("game_id", downloadInfo.gameId);
            values.put("user_id", downloadInfo.userId);
            values.put("path", downloadInfo.path);
            values.put("update_status", downloadInfo.updateStatus);
            values.put("sdk_versioncode", downloadInfo.sdkVersionCode);
            values.put("source", downloadInfo.source);
            values.put("extras", downloadInfo.extras);
            values.put("downloadId", downloadInfo.downloadId);
            values.put("createTime", downloadInfo.createTime);
            values.put("finishTime", downloadInfo.finishTime);
            values.put("contentLength", downloadInfo.contentLength);
            values.put("finishedLength", downloadInfo.finishedLength);
            values.put("state", downloadInfo.state);

            // insert returns -1 on failure, for example when name, package_name, game_id or
            // user_id is null, since those columns are NOT NULL.
            long ret = db.insert("download", null, values);
            db.close();
            return ret != -1;
        }
    }

    /**
     * 查询所有任务
     */
    public List<DownloadInfo> queryAllTasks() {
        List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
        synchronized (TaskDao.class) {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            // Newest createTime comes first.
            Cursor cursor = db.rawQuery("select * from download order by createTime desc", null);
            if (cursor != null) {
                // Column indexes are looked up once, before the row loop.
                int key = cursor.getColumnIndex("_key");
                int url = cursor.getColumnIndex("url");
                int name = cursor.getColumnIndex("name");
                int packageName = cursor.getColumnIndex("package_name");
                int gameId = cursor.getColumnIndex("game_id");
                int userId = cursor.getColumnIndex("user_id");
                int path = cursor.getColumnIndex("path");
                int updateStatus = cursor.getColumnIndex("update_status");
                int sdkVersion = cursor.getColumnIndex("sdk_versioncode");
                int source = cursor.getColumnIndex("source");
                int extras = cursor.getColumnIndex("extras");
                int downloadId = cursor.getColumnIndex("downloadId");
                int createTime = cursor.getColumnIndex("createTime");
                int finishTime = cursor.getColumnIndex("finishTime");
                int contentLength = cursor.getColumnIndex("contentLength");
                int finishedLength = cursor.getColumnIndex("finishedLength");
                int state = cursor.getColumnIndex("state");
                // The cursor starts before the first row, so the first moveToNext reaches row one,
                // and an empty table gives an empty list.
                while (cursor.moveToNext()) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.key = cursor.getString(key);
                    downloadInfo.url = cursor.getString(url);
                    downloadInfo.name = cursor.getString(name);
                    downloadInfo.packageName = cursor.getString(packageName);
                    downloadInfo.gameId = cursor.getString(gameId);
                    downloadInfo.userId = cursor.getString(userId);
                    downloadInfo.path = cursor.getString(path);
                    downloadInfo.updateStatus = cursor.getInt(updateStatus);
                    downloadInfo.sdkVersionCode = cursor.getInt(sdkVersion);
                    downloadInfo.source = cursor.getString(source);
                    downloadInfo.extras = cursor.getString(extras);
                    downloadInfo.downloadId = cursor.getInt(downloadId);
                    downloadInfo.createTime = cursor.getLong(createTime);
                    downloadInfo.finishTime = cursor.getLong(finishTime);
                    downloadInfo.contentLength = cursor.getLong(contentLength);
                    downloadInfo.finishedLength = cursor.getLong(finishedLength);
                    downloadInfo.state = cursor.getInt(state);
                    downloadInfoList.add(downloadInfo);
                }
                cursor.close();
            }
            db.close();
            return downloadInfoList;
        }
    }

    /**
     * 更新任务
     */
    public boolean updateTask(DownloadInfo downloadInfo) {
        if (downloadInfo == null) return false;
        synchronized (TaskDao.class) {
            // Matches rows by key. If no row exists, nothing is written and the result is false,
            // which is why DownloadTask.prepare inserts the row when it is missing.
            SQLiteDatabase db = this.helper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("_key", downloadInfo.key);
            values.put("url", downloadInfo.url);
            values.put("name", downloadInfo.name);
            values.put("package_name", downloadInfo.packageName);
            values.put("game_id", downloadInfo.gameId);
            values.put("user_id", downloadInfo.userId);
            values.put("path", downloadInfo.path);
            values.put("update_status", downloadInfo.updateStatus);
            values.put("sdk_versioncode", downloadInfo.sdkVersionCode);
            values.put("source", downloadInfo.source);
            values.put("extras", downloadInfo.extras);
            values.put("downloadId", downloadInfo.downloadId);
            values.put("createTime", downloadInfo.createTime);
            values.put("finishTime", downloadInfo.finishTime);
            values.put("contentLength", downloadInfo.contentLength);
            values.put("finishedLength", downloadInfo.finishedLength);
            values.put("state", downloadInfo.state);
            int ret = db.update("download", values, "_key=?", new String[]{downloadInfo.key});
            return ret > 0;
        }
    }


    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this value runs onUpgrade on existing installs.
         */
        private static final int VERSION = 4;

        public DatabaseHelper(Context context) {
            super(context, "download", null, VERSION);
        }

        private void createTable(SQLiteDatabase db) {
            // _id auto-increments and is the real primary key, while _key is plain text without
            // uniqueness.
            db.execSQL("CREATE TABLE IF NOT EXISTS download" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _key TEXT, url TEXT , name TEXT " +
                    "NOT NULL, package_name TEXT NOT NULL, game_id TEXT NOT NULL, user_id TEXT NOT NULL, path TEXT, " +
                    "update_status TEXT, sdk_versioncode TEXT, source TEXT, extras TEXT, createTime INTEGER, " +
                    "finishTime INTEGER, downloadId INTEGER, contentLength INTEGER, finishedLength INTEGER, state INTEGER)");
        }


        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            createTable(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Upgrading does not migrate rows. The table is dropped and recreated empty for any
            // version rise.
            sqLiteDatabase.execSQL("DROP TABLE download");
            createTable(sqLiteDatabase);
        }
    }

}
