/*
 * Opens the app's SQLite file named by DBNAME at version 4 and, when the file is first created,
 * hands table setup to DatabaseHelper.create. Callers reach the database through the readable and
 * writable properties, which return SQLiteOpenHelper's shared handle.
 */
package com.garvidex.matrackgpsspanish.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DBConnection(context: Context) : SQLiteOpenHelper(context, DBConnection.DBNAME, null, DBConnection.DATABASE_VERSION) {

    private var myDataBase: SQLiteDatabase? = null

    val writableDatabaseInstance: SQLiteDatabase
        get() = this.writableDatabase

    val readableDatabaseInstance: SQLiteDatabase
        get() = this.readableDatabase

    /**
     * Runs only when the database file does not exist yet; it logs the version and then builds the
     * flag table.
     */
    override fun onCreate(db: SQLiteDatabase) {

        Log.i("dbcreate","db_version: ${db.version}")
        DatabaseHelper.create(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun closeDB() {
        val db = this.readableDatabase
        if (db != null && db.isOpen)
            db.close()
    }

    @Synchronized
    override fun close() {

        if (myDataBase != null)
            myDataBase!!.close()

        super.close()

    }

    companion object {

        private val DATABASE_VERSION = 4
        var DBNAME = "androidmatrackgps.db.sql"
    }

}
