/*
 * Defines and maintains the schema of the message database that MessageDatabase opens. A new
 * database gets a one-row version table and the messages table. When the stored schema version is
 * older than VERSION, onUpgrade drops the tables and recreates them, so every stored message is
 * lost on upgrade.
 */
package com.uu163.utourist.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open of an existing database run onUpgrade.
     */
    private static final int VERSION = 6;

    public MessageDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    public MessageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler){
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        sql = "create table version(number int)";
        db.execSQL(sql);

        // A fresh database records 1 in this table, while an upgraded one records newVersion.
        // SQLiteOpenHelper tracks the schema version on its own, apart from this table.
        sql = "insert into version (number) values (" + 1+ ")";
        db.execSQL(sql);

        // id is the rowid alias that MessageDatabase reads back with last_insert_rowid() and pages
        // by.
        sql = "create table messages (id integer primary key autoincrement, msgId integer, belong integer, inviteId integer, direction integer, " +
                "time varchar(50), peerId integer, nickName varchar(50), avatar varchar(1024), msgType integer, duration varchar(50), msgContent varchar(1024))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        if (oldVersion != newVersion) {
            // Each drop has its own try, so a missing table does not stop the rebuild. maxMsgId,
            // for example, is never made by onCreate.
            try {
                db.execSQL("drop table version");
            } catch (Exception e) {
            }

            try {
                db.execSQL("drop table maxMsgId");
            } catch (Exception e) {
            }

            try {
                db.execSQL("drop table messages");
            } catch (Exception ex) {
            }

            sql = "create table version(number int)";
            db.execSQL(sql);

            sql = "insert into version (number) values (" + newVersion + ")";
            db.execSQL(sql);

            // Same layout as onCreate; the two statements must change together.
            sql = "create table messages (id integer primary key autoincrement, msgId integer, belong integer, inviteId integer, direction integer, " +
                    "time varchar(50), peerId integer, nickName varchar(50), avatar varchar(1024), msgType integer, duration varchar(50), msgContent varchar(1024))";
            db.execSQL(sql);
        }
    }
}
