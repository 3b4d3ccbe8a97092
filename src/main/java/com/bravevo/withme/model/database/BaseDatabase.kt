package com.bravevo.withme.model.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravevo.withme.AppContext
import com.bravevo.withme.UserSession
import com.bravevo.withme.common.AppConfig

/**
 * Subclasses choose how storage is opened through getDatabaseMode. The helper is reused while the
 * same user is signed in.
 */
abstract class BaseDatabase {

    abstract fun getDatabaseMode(): Int

    private var helper: DatabaseHelper? = null

    fun openWritableDatabase(): SQLiteDatabase? {
        return obtainHelper()?.writableDatabase
    }

    fun openReadableDatabase(): SQLiteDatabase? {
        return obtainHelper()?.readableDatabase
    }

    // Mode 1 has no helper; mode 2 opens a per-user database once a user id is known
    private fun obtainHelper(): SQLiteOpenHelper? {
        return when (getDatabaseMode()) {
            1 -> {
                null
            }
            2 -> {
                // The file name is dbName followed by the user id, so each user gets a separate
                // database, reopened when another user signs in. With no user id, null is returned
                // and callers do nothing.
                val dbName = AppConfig.dbName + UserSession.userId
                if (helper?.databaseName != dbName) {
                    helper?.close()
                    helper = if (UserSession.userId.isEmpty()) null else DatabaseHelper(AppContext.app, dbName = dbName)
                }
                helper
            }
            else -> {
                // Any mode other than 1 or 2 throws.
                throw IllegalArgumentException("error db code")
            }
        }
    }

    companion object
}
