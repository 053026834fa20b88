/*
 * Renderer and storage support: an event dispatcher pairs a listener with an optional handler, and
 * a holder wraps live data. Each acquire compiles a fresh delete statement, which release then
 * closes.
 */
package support

import android.database.sqlite.SQLiteStatement
import android.os.Handler
import androidx.lifecycle.LiveData
import app.notifee.core.database.NotifeeCoreDatabase_Impl
import cameraimpl.ObservedValue

/** Where a renderer's events go: its [listener], on the thread of its [handler]. */
class EventDispatcher(val handler: Handler?, val listener: Any?)

/** Holds a live data value. */
class LiveDataHolder(val liveData: LiveData<ObservedValue>)

/** A delete statement, compiled on the [database]'s writable connection each time it is acquired. */
open class DeleteStatement(val database: NotifeeCoreDatabase_Impl, private val sql: String) {
    fun acquire(): SQLiteStatement {
        // Throws IllegalStateException on the main thread, before any connection is touched.
        database.assertNotMainThread()
        return database.getOpenHelper().writableDatabase.compileStatement(sql)
    }

    open fun release(statement: SQLiteStatement) {
        statement.close()
    }
}
