/*
 * Opens the local SQLite database and creates the sdkupdate table with the same column names that
 * SdkUpdateDao queries through content providers. Every column except _id is stored as TEXT.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateDbHelper extends SQLiteOpenHelper {

    //数据库名称
    private static final String DB_NAME = "installation_record.db";

    // 数据库版本
    private static final int VERSION = 1;


    public UpdateDbHelper(Context context) {
        // No CursorFactory is passed, so SQLite's default cursors are used.
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sdkupdate (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_name TEXT , " +
                "app_icon TEXT , " +
                "package_name TEXT NOT NULL, " +
                "download_url TEXT , " +
                "version_code TEXT NOT NULL, " +
                "max_version_code TEXT NOT NULL, " +
                "app_game_id TEXT NOT NULL, " +
                "app_grade TEXT , " +
                "app_tag TEXT , " +
                "app_update_status TEXT , " +
                "notes TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any schema version change drops the table and every stored row before recreating it
        // empty; no data is migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sdkupdate");
        onCreate(sqLiteDatabase);
    }

}
