/*
 * Stores pen strokes in the STROKES SQLite table and reads them back as Stroke objects. A single
 * lazily created instance holds the database helper. Every public method is synchronized on that
 * instance, so inserts, deletes and queries never overlap. Each stroke's dot strings are saved as
 * one JSON array and parsed back into a list on read.
 */
package cn.eldatra.lianzitong.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.eldatra.lianzitong.ui.App;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DbManager {
    private static DbManager instance;
    private DbHelper helper;

    /**
     * Used only inside the synchronized addStroke, so two threads never use it at once.
     */
    private SimpleDateFormat format;

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    private DbManager() {
        instance = this;
        helper = new DbHelper(App.getInstance());
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public synchronized void addStroke(int SectionID, int OwnerID, int BookID, int PageID, ArrayList<String> dots) {
        // A null or empty dot list writes nothing.
        if (dots == null || dots.size() == 0) return;
        ContentValues values = new ContentValues();
        values.put("section_id", SectionID);
        values.put("owner_id", OwnerID);
        values.put("book_id", BookID);
        values.put("page_id", PageID);
        values.put("json", JSON.toJSONString(dots));
        // Timestamp as "yyyy-MM-dd HH:mm:ss" in Latin digits, as the server reads it.
        values.put("time", format.format(System.currentTimeMillis()));
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("STROKES", null, values);
    }

    public synchronized void delStroke(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("STROKES", "_id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized ArrayList<Stroke> getStrokes(int SectionID, int OwnerID, int BookID, int PageID) {
        ArrayList<Stroke> ss = new ArrayList<>();
        Cursor cs = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Filtering happens only when all four ids are zero or more. If any id is negative, no
            // condition is used and every row comes back; for example, (1, 2, 3, -1) returns all
            // strokes, not just those of book 3.
            cs = db.query("STROKES",
                    null,
                    SectionID >= 0 && OwnerID >= 0 && BookID >= 0 && PageID >= 0 ? "section_id = ? AND owner_id = ? AND book_id = ? AND page_id = ?" : null,
                    SectionID >= 0 && OwnerID >= 0 && BookID >= 0 && PageID >= 0 ? new String[]{String.valueOf(SectionID), String.valueOf(OwnerID), String.valueOf(BookID), String.valueOf(PageID)} : null,
                    null,
                    null,
                    "_id ASC",
                    null);
            while (cs.moveToNext()) {
                Stroke s = new Stroke();
                s._id = cs.getInt(cs.getColumnIndex("_id"));
                s.SectionID = cs.getInt(cs.getColumnIndex("section_id"));
                s.OwnerID = cs.getInt(cs.getColumnIndex("owner_id"));
                s.BookID = cs.getInt(cs.getColumnIndex("book_id"));
                s.PageID = cs.getInt(cs.getColumnIndex("page_id"));
                s.time = cs.getString(cs.getColumnIndex("time"));
                s.dots = JSON.parseArray(cs.getString(cs.getColumnIndex("json")), String.class);
                ss.add(s);
            }
            cs.close();
        } catch (Exception e) {
            if (cs != null) cs.close();
        }
        return ss;
    }

    /**
     * Passing -1 for every id turns off the filter.
     */
    public synchronized ArrayList<Stroke> getStrokes() {
        return getStrokes(-1, -1, -1, -1);
    }
}
