/*
 * Defines a four-table SQLite schema and creates it the first time the database is opened; a
 * higher version number passed to the constructor makes SQLiteOpenHelper call onUpgrade, which
 * throws away every table and rebuilds the same schema empty.
 */
package com.gallerex.movipdriver.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class mitaxiSQLiteHelper extends SQLiteOpenHelper {
    //Sentencias SQL para crear las tablas
    String sqlCreate1 = "CREATE TABLE RechazadosViajes " +
            "(_id INTEGER PRIMARY KEY ASC, " +
            "IdRequest TEXT)";
    /**
     * Location values, including speed and sincro, are all stored as TEXT, so any numeric
     * comparison or ordering needs a cast.
     */
    String sqlCreate2 = "CREATE TABLE ubicaciones " +
            "(_id INTEGER PRIMARY KEY ASC," +
            "latitude TEXT, " +
            "longitude TEXT, " +
            "speed TEXT, " +
            "course TEXT, " +
            "altitude TEXT, " +
            "date TEXT, " +
            "event TEXT, " +
            "sincro TEXT)";

    String sqlCreate3 = "CREATE TABLE alertassos " +
            "(_id INTEGER PRIMARY KEY ASC, " +
            "DateGps TEXT, " +
            "Latitude TEXT, " +
            "Longitude TEXT, " +
            "Device_Id TEXT," +
            "Plate TEXT, " +
            "nomChofer TEXT, " +
            "apechofer TEXT, " +
            "Phone TEXT)";

    /**
     * Unlike the other tables, the Message ids and typechat are INTEGER columns.
     */
    String sqlCreate4 = "CREATE TABLE Message  " +
            "(_id INTEGER PRIMARY KEY ASC," +
            "idMessage INTEGER, " +
            "origenid INTEGER, " +
            "destinoid INTEGER, " +
            "textid TEXT, " +
            "fechareg TEXT, " +
            "typechat INTEGER )";

    public mitaxiSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Se ejecutan las sentencias SQL de creación de las tablas
        db.execSQL(sqlCreate1);
        db.execSQL(sqlCreate2);
        db.execSQL(sqlCreate3);
        db.execSQL(sqlCreate4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Se eliminan las tablas anteriores; sus datos no se migran
        db.execSQL("DROP TABLE IF EXISTS RechazadosViajes");
        db.execSQL("DROP TABLE IF EXISTS ubicaciones");
        db.execSQL("DROP TABLE IF EXISTS alertassos");
        db.execSQL("DROP TABLE IF EXISTS Message");

        //Se crean las tablas de nuevo
        db.execSQL(sqlCreate1);
        db.execSQL(sqlCreate2);
        db.execSQL(sqlCreate3);
        db.execSQL(sqlCreate4);
    }
}
