/*
 * Stores cleaning records in one SQLite table and maps rows to and from CleanRecord objects. The
 * table is created from SQL the first time the database file is opened. Each read method walks a
 * Cursor and hands every row to getRecord, which reads columns by position. Every data method
 * opens the database through the RecordDB passed in as its first argument, not through the
 * instance it is called on, and rows are addressed by the auto-incremented _id.
 */
package com.ixtetia.legee7;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecordDB extends SQLiteOpenHelper {

    // 資料庫名稱
    public final static String DATABASE_NAME = "Record.db";
    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    public final static int VERSION = 1;
    // 資料表名稱
    public final static String TABLE_NAME = "CleanRecord";

    public RecordDB(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    // 表格欄位名稱，_id 是表格預設主索引欄位
    public final String KEY_ID = "_id";

    public final String DATETIME = "datetime";

    public final String AREA = "area";

    public final String SPENTTIME = "spenttime";

    public final String STATUS = "status";

    public final String LOCATION = "location";

    public final String MAC = "mac";

    public final String MAPCODE = "mapcode";

    /**
     * Column order here must stay in step with getRecord, which reads SELECT * rows by index 0 to
     * 7: _id, datetime, area, spenttime, status, mac, mapcode, location. Location comes last here
     * even though its constant is declared before mac and mapcode.
     */
    public final String SQL= "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DATETIME + " INTEGER NOT NULL, " +
            AREA + " TEXT, " +
            SPENTTIME + " INTEGER, " +
            STATUS + " TEXT, " +
            MAC + " TEXT, " +
            MAPCODE + " TEXT, " +
            LOCATION + " TEXT " +
            ")";

    // 需要資料庫資料表時執行這個方法，通常將建立資料表的指令寫在這裡
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so edits to SQL do not reach a
        // database already created at this VERSION.
        db.execSQL(SQL);
    }

    // 當資料庫版本更新時執行這個方法
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // CRUD（Create、Read、Update、Delete）
    // C Create：新增一筆資料到資料表
    public final CleanRecord insertData(RecordDB RecordDB, CleanRecord CleanRecord) {
        // Columns are matched by name, so the order of these puts does not matter; _id is left out
        // so SQLite assigns it.
        ContentValues cv = new ContentValues();
        cv.put(DATETIME, CleanRecord.getDATETIME());
        cv.put(AREA, CleanRecord.getAREA());
        cv.put(SPENTTIME, CleanRecord.getSPENTTIME());
        cv.put(STATUS, CleanRecord.getSTATUS());
        cv.put(MAC, CleanRecord.getMAC());
        cv.put(MAPCODE, CleanRecord.getMAPCODE());
        cv.put(LOCATION, CleanRecord.getLOCATION());
        long id = RecordDB.getWritableDatabase().insert(
                TABLE_NAME, null,
                cv
        );
        // insert returns the new row id, or -1 if the insert fails, and that value is written into
        // the same record object that is returned.
        CleanRecord.setID(id);

        return CleanRecord;
    }

    // R Read：讀取資料表的資料
    public final List<CleanRecord> getAllData(RecordDB RecordDB) {
        List<CleanRecord> result = new ArrayList<>();
        Cursor cursor = RecordDB.getReadableDatabase().query(
                TABLE_NAME, null, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    public final ArrayList<CleanRecord> getAllDataByMac(RecordDB RecordDB,String nMac) {
        ArrayList<CleanRecord> array = new ArrayList<CleanRecord>();
        // The MAC is bound as a parameter rather than pasted into the SQL text; rows come back
        // newest first by datetime.
        Cursor c = RecordDB.getReadableDatabase().rawQuery("SELECT * " +
                "FROM `" + TABLE_NAME + "` " +
                "where `" + MAC + "`=? " +
                "ORDER BY `" + DATETIME + "` DESC ", new String[]{String.valueOf(nMac)});
        while (c.moveToNext()) {
            array.add(getRecord(c));
        }
        c.close();
        return array;
    }

    public final ArrayList<CleanRecord> getAllLiveDataByMac(RecordDB RecordDB,String nMac) {
        ArrayList<CleanRecord> array = new ArrayList<CleanRecord>();
        // Same MAC filter as getAllDataByMac, without ordering, and it drops rows whose status is
        // '99'. Rows with a NULL status are dropped too, because NULL != '99' is not true in SQL.
        Cursor c = RecordDB.getReadableDatabase().rawQuery("SELECT * " +
                "FROM `" + TABLE_NAME + "` " +
                "where `" + MAC + "`=?" +
                " AND `" + STATUS + "`!='99'", new String[]{String.valueOf(nMac)});
        while (c.moveToNext()) {
            array.add(getRecord(c));
        }
        c.close();
        return array;
    }

    public final ArrayList<CleanRecord> getAllDataBySN(RecordDB RecordDB,String nSN) {
        ArrayList<CleanRecord> array = new ArrayList<CleanRecord>();
        Cursor c = RecordDB.getReadableDatabase().rawQuery("SELECT * " +
                "FROM `" + TABLE_NAME + "` " +
                "where `" + MAPCODE + "`=?", new String[]{String.valueOf(nSN)});
        while (c.moveToNext()) {
            array.add(getRecord(c));
        }
        c.close();
        return array;
    }

    // R Read：讀取一筆資料
    public final CleanRecord getData(RecordDB RecordDB,long id) {
        CleanRecord record = null;
        // id is a long, so the clause is a plain number such as _id=42. No match leaves record
        // null.
        String where = KEY_ID + "=" + id;

        Cursor result = RecordDB.getReadableDatabase().query(
                TABLE_NAME, null, where, null, null, null, null, null);
        if (result.moveToFirst()) {
            record = getRecord(result);
        }

        result.close();
        return record;
    }

    public final CleanRecord getNewData(RecordDB RecordDB) {
        CleanRecord record = null;

        // Highest _id, which with AUTOINCREMENT is the newest row still present; an empty table
        // gives null.
        Cursor result = RecordDB.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY "+ KEY_ID + " DESC LIMIT 1", null);
        if (result.moveToFirst()) {
            record = getRecord(result);
        }

        result.close();
        return record;
    }

    /**
     * Works only for cursors whose columns follow the CREATE TABLE order, as SELECT * does here.
     * getString on the INTEGER datetime and spenttime columns returns their text form, for example
     * 1200 becomes "1200".
     */
    public final CleanRecord getRecord(Cursor cursor) {
        CleanRecord result = new CleanRecord();
        Log.d("Cursor", cursor.getString(0));
        result.setID(cursor.getLong(0));
        result.setDATETIME(cursor.getString(1));
        result.setAREA(cursor.getString(2));
        result.setSPENTTIME(cursor.getString(3));
        result.setSTATUS(cursor.getString(4));
        result.setMAC(cursor.getString(5));
        result.setMAPCODE(cursor.getString(6));
        result.setLOCATION(cursor.getString(7));

        return result;
    }

    //取數量
    public final int getCountData(RecordDB RecordDB) {
        int count = 0;
        // COUNT(*) always yields one row; count stays 0 only if the cursor were empty.
        Cursor cursor = RecordDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "+ TABLE_NAME, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    // U Update：更新一筆資料的資料內容
    public final boolean updateData(RecordDB RecordDB,CleanRecord CleanRecord) {
        ContentValues cv = new ContentValues();
        cv.put(DATETIME, CleanRecord.getDATETIME());
        cv.put(AREA, CleanRecord.getAREA());
        cv.put(SPENTTIME, CleanRecord.getSPENTTIME());
        cv.put(STATUS, CleanRecord.getSTATUS());
        cv.put(MAC, CleanRecord.getMAC());
        cv.put(MAPCODE, CleanRecord.getMAPCODE());
        cv.put(LOCATION, CleanRecord.getLOCATION());
        // Rows are matched only by id, so a record never inserted, or whose insert returned -1,
        // matches nothing and the method returns false.
        String where = KEY_ID + "=" + CleanRecord.getID();

        return RecordDB.getWritableDatabase().update(
                TABLE_NAME, cv, where, null) > 0;
    }

    // D Delete：刪除一筆資料
    public final int deleteData(RecordDB RecordDB,long id) {
        // Returns rows deleted: 1 when the id exists, otherwise 0, since _id is the primary key.
        String where = KEY_ID + "=" + id;
        return RecordDB.getWritableDatabase().delete(
                TABLE_NAME, where, null);
    }

}
