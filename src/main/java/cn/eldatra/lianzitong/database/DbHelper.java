package cn.eldatra.lianzitong.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The STROKES table that DbManager reads and writes: one row per stroke not yet uploaded.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        // This is version 1, and onUpgrade is empty, so raising the version leaves the existing
        // table as it is.
        super(context, "strokes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, an _id is never given out again, even after its row is deleted.
        db.execSQL("CREATE TABLE STROKES (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER, owner_id INTEGER, book_id INTEGER, page_id INTEGER, json TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
