// Stand-in for the notification library's generated database (outside code), over real SQLite.
package app.notifee.core.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper

/** The notification database, holding the table work_data. */
class NotifeeCoreDatabase_Impl(context: Context) {
    private val openHelper = object : SQLiteOpenHelper(context, "notifee_core.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE work_data (id TEXT NOT NULL PRIMARY KEY)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun getOpenHelper(): SQLiteOpenHelper = openHelper

    fun beginTransaction() = openHelper.writableDatabase.beginTransaction()

    fun setTransactionSuccessful() = openHelper.writableDatabase.setTransactionSuccessful()

    fun endTransaction() = openHelper.writableDatabase.endTransaction()

    fun assertNotMainThread() {
        check(Looper.getMainLooper().thread !== Thread.currentThread()) { "The database is not to be used on the main thread." }
    }

    /**
     * Empty here, while Room's version can throw IllegalStateException tied to suspending
     * transactions.
     */
    fun assertNotSuspendingTransaction() {}
}
