package com.bravevo.withme.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the database file [dbName] (one per user, see BaseDatabase) and creates the chat_message
 * table that ChatMessageStore reads and writes.
 */
class DatabaseHelper(context: Context, dbName: String) :
    SQLiteOpenHelper(context, dbName, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS chat_message (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "to_username TEXT, " +
                    "from_username TEXT, " +
                    "client_create_time INTEGER, " +
                    "message_type INTEGER, " +
                    "cmid INTEGER, " +
                    "status INTEGER, " +
                    "content TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists so far.
    }

    companion object {
        private const val DB_VERSION = 1
    }
}
