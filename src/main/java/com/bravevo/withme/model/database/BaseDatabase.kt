package com.bravevo.withme.model.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravevo.withme.AppContext
import com.bravevo.withme.UserSession
import com.bravevo.withme.common.AppConfig

/**
 * Subclasses choose how storage is opened through getDatabaseMode. The helper is created once per
 * instance and then reused.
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
                // database. With no user id yet, null is returned and callers do nothing.
                if (helper == null && UserSession.userId.isNotEmpty()) {
                    helper = DatabaseHelper(
                        AppContext.app,
                        dbName = AppConfig.dbName + UserSession.userId
                    )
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
