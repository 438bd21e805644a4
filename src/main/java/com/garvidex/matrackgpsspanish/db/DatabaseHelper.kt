/*
 * Keeps one settings row, ID 0, in MATRACKGPS_FLAG_TABLE inside the database opened through
 * App.dbConnection. create builds the table and seeds that row, setFlag overwrites all of its
 * columns, and the getters each read one column. Every accessor fetches the shared handle from
 * App.dbConnection and closes it before returning, so the next call reopens it. Reads fall back to
 * an empty string, or to false for checkFlag, when no row matches. setFlag updates and never
 * inserts, so it relies on the seed row that create writes.
 */
package com.garvidex.matrackgpsspanish.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.garvidex.matrackgpsspanish.App

class DatabaseHelper {

    companion object {
        val DATABASE_NAME="MatrackgpsFlag.db"
        val TABLE_NAME = "MATRACKGPS_FLAG_TABLE"
        val ID = "ID"
        val EMAIL = "EMAIL"
        val TRACKPERMISSION = "TRACKPERMISSION"
        val REPORTPERMISSION = "REPORTPERMISSION"
        val PASSCODE = "PASSCODE"
        val FLAG = "FLAG"
        val AUTHCODE = "AUTHCODE"
        var db: SQLiteDatabase? = null


        /**
         * Called from DBConnection.onCreate with the database being created. The sqlite_master
         * lookup skips creation when the table already exists. The seed row, with ID 0, flag 0 and
         * empty text columns, is the one row that every other method reads or updates.
         */
        fun create(db: SQLiteDatabase) {
            val cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_NAME + "'",
                null
            )

            if (cursor.count == 0) {

                db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + "(" + ID + " INTEGER, " +
                            FLAG + " INTEGER, " + EMAIL + " VARCHAR, " +
                            PASSCODE + " VARCHAR, " + AUTHCODE + " VARCHAR, " +
                            TRACKPERMISSION + " VARCHAR, " + REPORTPERMISSION + " VARCHAR)"
                )
                var initialValues= ContentValues()
                initialValues.put(ID,0)
                initialValues.put(FLAG,0)
                initialValues.put(EMAIL,"")
                initialValues.put(PASSCODE,"")
                initialValues.put(AUTHCODE,"")
                initialValues.put(TRACKPERMISSION,"")
                initialValues.put(REPORTPERMISSION,"")
                db.insert(TABLE_NAME,null,initialValues)


            }
            cursor.close()
        }
    }


 /**
  * Returns EMAIL from row 0, or an empty string when no row matches. Closing dbObj closes the
  * helper's shared database, and the next access through App.dbConnection reopens it.
  */
 fun getClient(): String {
     lateinit var email:String
   val dbObj = App.dbConnection.readableDatabaseInstance
   val cursor= dbObj.rawQuery(
       "SELECT "+ EMAIL + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0 ;",null
   )
     if(cursor != null) {
         if(cursor.moveToFirst()){
                 email= cursor.getString(cursor.getColumnIndex(EMAIL))
         }
         else{
             email= ""
         }
     }
     else{
         email= ""
     }
    cursor?.close()
    dbObj.close()
     return email
 }

    /**
     * Reads PASSCODE from row 0 the same way getClient reads EMAIL, with the same empty-string
     * fallback.
     */
    fun getPasscode(): String{
        lateinit var passcode:String
        val dbObj = App.dbConnection.readableDatabaseInstance
        val cursor= dbObj.rawQuery(
            "SELECT "+ PASSCODE + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0;",null
        )
        if(cursor != null) {
            if(cursor.moveToFirst()){
                passcode= cursor.getString(cursor.getColumnIndex(PASSCODE))
            }
            else{
                passcode= ""
            }
        }
        else{
            passcode= ""
        }
        cursor?.close()
        dbObj.close()
        return passcode
    }
    /**
     * Reads AUTHCODE from row 0 with the same lookup and empty-string fallback as getClient.
     */
    fun getAuthcode(): String{
        lateinit var authcode:String
        val dbObj = App.dbConnection.readableDatabaseInstance
        val cursor= dbObj.rawQuery(
            "SELECT "+ AUTHCODE + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0 ;",null
        )
        if(cursor != null) {
            if(cursor.moveToFirst()){
                authcode= cursor.getString(cursor.getColumnIndex(AUTHCODE))
            }
            else{
                authcode= ""
            }
        }
        else{
            authcode= ""
        }
        cursor?.close()
        dbObj.close()
        return authcode
    }

    /**
     * Overwrites every column of row 0 and writes ID 0 back so the row keeps its key. A null flag
     * is stored as SQL NULL, which checkFlag then reads as false. If the seed row is missing,
     * update changes no rows and nothing is inserted.
     */
    fun setFlag(flag:Int?,email:String,passcode:String,authcode:String,trackpermission:String,reportpermission:String) :Boolean{

        val dbObj = App.dbConnection.writableDatabaseInstance
        var contentValues= ContentValues()
        contentValues.put(ID,0)
        contentValues.put(FLAG,flag)
        contentValues.put(EMAIL,   email)
        contentValues.put(PASSCODE,   passcode)
        contentValues.put(AUTHCODE,    authcode)
        contentValues.put(TRACKPERMISSION,    trackpermission)
        contentValues.put(REPORTPERMISSION,    reportpermission)
        // update returns how many rows matched the ID 0 condition, which is 1 when the seed row
        // exists.
        var res= dbObj.update(TABLE_NAME,contentValues,ID+" = 0",null)
        dbObj.close()
        return !(( java.lang.Long.valueOf(res.toLong())).equals(-1) )
    }

    fun getData(){
        val dbObj = App.dbConnection.readableDatabaseInstance
        var contentValues= ContentValues()

    }

    /**
     * Reads TRACKPERMISSION from row 0 the same way getClient works and gives an empty string when
     * no row is found.
     */
    fun gettrackpermission():String{
        lateinit var trackpermission:String
        val dbObj = App.dbConnection.readableDatabaseInstance
        val cursor= dbObj.rawQuery(
            "SELECT "+ TRACKPERMISSION + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0 ;",null
        )
        if(cursor != null) {
            if(cursor.moveToFirst()){
                trackpermission= cursor.getString(cursor.getColumnIndex(TRACKPERMISSION))
            }
            else{
                trackpermission= ""
            }
        }
        else{
            trackpermission= ""
        }
        cursor?.close()
        dbObj.close()
        return trackpermission
    }

    /**
     * Reads REPORTPERMISSION from row 0 with the same lookup and empty-string fallback as the
     * other getters.
     */
    fun getreportpermission():String{
        lateinit var reportpermission:String
        val dbObj = App.dbConnection.readableDatabaseInstance
        val cursor= dbObj.rawQuery(
            "SELECT "+ REPORTPERMISSION + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0 ;",null
        )
        if(cursor != null) {
            if(cursor.moveToFirst()){
                reportpermission= cursor.getString(cursor.getColumnIndex(REPORTPERMISSION))
            }
            else{
                reportpermission= ""
            }
        }
        else{
            reportpermission= ""
        }
        cursor?.close()
        dbObj.close()
        return reportpermission
    }

    /**
     * FLAG is an INTEGER column, so getString returns its text form. Only a stored 1 compares
     * equal to "1"; a stored 0, a NULL or a missing row falls through to false. The cursor is
     * closed on both paths.
     */
    fun checkFlag(): Boolean {
        val dbObj = App.dbConnection.readableDatabaseInstance
        val cursor= dbObj.rawQuery(
            "SELECT "+ FLAG + " FROM " + TABLE_NAME+" WHERE "+ID+" = 0 ;",null
        )
        if(cursor != null) {
            if(cursor.moveToFirst()){
                Log.d("DBhelper","" + cursor.getString(cursor.getColumnIndex(FLAG)))
                if(cursor.getString(cursor.getColumnIndex(FLAG))=="1") {
                    Log.d("DBhelper",cursor.getString(cursor.getColumnIndex(FLAG)))
                    cursor.close()
                    return true
                }
            }
            cursor.close()
        }
        return false

    }

    fun DatabaseHelper() {}

}
