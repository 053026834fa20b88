/*
 * Runs one deferred action chosen by an integer opcode, so a single Runnable type can carry many
 * kinds of work to an executor or handler. Each run() call casts target and payload to the types
 * its branch expects, and a wrong pairing of opcode and argument types fails at run time with a
 * cast exception. Branches 15 and 17 create new TaskDispatcher instances with opcodes 20 and 19
 * and post them to the request's dispatcher executor, so a capture outcome moves off the main
 * thread before it resumes a pending continuation. Instances keep no mutable state of their own;
 * shared state lives in the targets, and branches that touch it lock the target's own lock.
 */
package runner

import analytics.AnalyticsEvent

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.room.util.StringUtil
import androidx.work.impl.workers.ConstraintTrackingWorker

import app.notifee.core.database.NotifeeCoreDatabase_Impl

import camera.CameraExecutor
import camera.CameraRequest
import camera.CaptureException
import camera.CapturedImage
import camera.ExecutorHolder
import camera.OutputOptions
import camera.PreviewUseCase
import camera.Releasable
import camera.RequestReceiver
import camera.Threads
import camera.UseCase

import cameraimpl.ConstantObservable
import cameraimpl.DataObserver
import cameraimpl.DeferredSurface
import cameraimpl.ObservedValue
import cameraimpl.ObserverAdapter
import cameraimpl.SurfaceEntry
import cameraimpl.UseCaseStateCallback

import com.facebook.react.bridge.ReactContext
import com.google.common.base.Preconditions

import common.Holder

import coroutines.PendingContinuation

import drm.SessionReference

import format.TrackFormat

import imagecapture.CallbackDispatcher
import imagecapture.CallbackTask
import imagecapture.CaptureCallback
import imagecapture.CaptureQueue
import imagecapture.CaptureRequest

import imageloader.BitmapTarget

import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter
import io.invertase.firebase.interfaces.NativeEvent

import logging.CameraLogger

import media.PhotoMetadata

import output.SavedOutput

import pending.PendingResult

import player.ComponentListener

import playlist.PlaylistController
import playlist.PlaylistItem
import playlist.PlaylistTracker

import repository.WorkDataStore

import result.PhotoResult

import source.PlaylistLoader

import support.DeleteStatement
import support.EventDispatcher
import support.LiveDataHolder

import tracking.SurfaceTracker

import workresult.RetryResult

import java.io.File
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.ExecutionException

/**
 * Runs one of several small tasks, selected by [opcode], on the given [target] and [payload].
 */
class TaskDispatcher(val opcode: Int, val target: Any?, val payload: Any?) : Runnable {
    /**
     * Suppression is needed because payloads are cast to generic types such as List<String?>,
     * Completer<Any?> and PendingContinuation<Any?>, whose type arguments are not checked at run
     * time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Opcodes 0 to 28 are matched explicitly; any other value, negatives included, goes to the
        // else branch, which treats target as a PlaylistLoader.
        when (this.opcode) {
            0 -> {
                val eventDispatcher = this.target as EventDispatcher
                // Creates an event time from the player's analytics collector and sends an
                // AnalyticsEvent that carries the payload string, which may be null.
                val collector = (eventDispatcher.listener as ComponentListener).player.analyticsCollector
                val eventTime = collector.createEventTime()
                collector.sendEvent(eventTime, 1012, AnalyticsEvent(eventTime, this.payload as String?, 3))
            }
            1 -> {
                val renderer = (this.target as Holder).owner as AudioRenderer
                val eventDispatcher = renderer.eventDispatcher
                // When the dispatcher has no handler, nothing is posted and the track config never
                // reaches the listener task.
                val handler: Handler? = eventDispatcher.handler as Handler?
                handler?.post(ListenerTask(eventDispatcher, this.payload as TrackConfig, 1))
            }
            2 -> {
                val worker = this.target as ConstraintTrackingWorker
                val innerFuture = this.payload as PendingResult
                // Checking the constraint flag and completing the future happen together under the
                // worker's lock. Unmet constraints complete the outer future with a retry result
                // and leave innerFuture unattached; otherwise the outer future follows
                // innerFuture.
                synchronized(worker.lock) {
                    if (worker.areConstraintsUnmet) {
                        worker.future.set(RetryResult())
                    } else {
                        worker.future.setFuture(innerFuture)
                    }
                }
            }
            3 -> {
                val store = this.target as WorkDataStore
                val holder = store.queries
                val database = holder.database as NotifeeCoreDatabase_Impl
                database.assertNotSuspendingTransaction()

                val queryBuilder = StringBuilder()
                // Builds one placeholder per id. For example, three ids give "DELETE FROM
                // work_data WHERE id in (?,?,?)".
                queryBuilder.append("DELETE FROM work_data WHERE id in (")
                val ids = this.payload as List<String?>
                StringUtil.appendPlaceholders(queryBuilder, ids.size)
                queryBuilder.append(")")

                val sql = queryBuilder.toString()
                database.assertNotMainThread()
                database.assertNotSuspendingTransaction()
                val statement = database.getOpenHelper().getWritableDatabase().compileStatement(sql)
                // SQLite bind positions start at 1, and ids are bound in list order so each one
                // matches its placeholder; null ids are bound as SQL NULL.
                var index = 1
                val iterator = ids.iterator()

                while (iterator.hasNext()) {
                    val id = iterator.next()
                    if (id == null) {
                        statement.bindNull(index)
                    } else {
                        statement.bindString(index, id)
                    }
                    ++index
                }

                // The statement is compiled outside the transaction and run inside it;
                // endTransaction in finally rolls back unless setTransactionSuccessful was
                // reached.
                database.beginTransaction()

                try {
                    statement.executeUpdateDelete()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

            4 -> {
                val store = this.target as WorkDataStore
                val holder = store.queries
                val database = holder.database as NotifeeCoreDatabase_Impl

                database.assertNotSuspendingTransaction()

                val dao = holder.deleteStatement as DeleteStatement
                // Borrows a shared prepared statement from the holder; the release in finally
                // returns it even when the delete throws.
                val statement = dao.acquire()

                // Position 1 receives the payload string, or NULL when the payload is null.
                if (this.payload == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, this.payload as String)
                }

                database.beginTransaction()
                try {
                    statement.executeUpdateDelete()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                    dao.release(statement)
                }
            }

            // Opcodes 5 to 7 call static helpers on the emitter with the target as receiver; each
            // payload may be null, as the casts allow.
            5 -> ReactNativeFirebaseEventEmitter.notifyJsReady(this.target as ReactNativeFirebaseEventEmitter, this.payload as Boolean?)
            6 -> ReactNativeFirebaseEventEmitter.attachReactContext(this.target as ReactNativeFirebaseEventEmitter, this.payload as ReactContext?)
            7 -> ReactNativeFirebaseEventEmitter.sendEvent(this.target as ReactNativeFirebaseEventEmitter, this.payload as NativeEvent?)
            // Opcodes 8 and 11 call the same callback and differ only in casting the target to
            // UseCase or PreviewUseCase.
            8 -> (this.payload as UseCaseStateCallback).onUseCaseUpdated(this.target as UseCase)
            9 -> {
                val holder = this.target as ExecutorHolder
                val completer = this.payload as Completer<Any?>
                // Shuts down the camera executor's service under its lock, skipping a service that
                // is already shut down, and then quits the handler thread. The completer is set to
                // null whether or not a handler thread exists.
                if (holder.handlerThread != null) {
                    val executor = holder.executor
                    if (executor is CameraExecutor) {
                        synchronized(executor.lock) {
                            if (!executor.executorService.isShutdown()) {
                                executor.executorService.shutdown()
                            }
                        }
                    }
                    holder.handlerThread.quit()
                }
                completer.set(null)
            }

            10 -> {
                (this.target as Releasable).release()
                val temp = this.payload as Releasable?
                temp?.release()
            }

            11 -> (this.payload as UseCaseStateCallback).onUseCaseUpdated(this.target as PreviewUseCase)
            12 -> (this.target as RequestReceiver).accept(this.payload as CameraRequest)
            13 -> {
                val target = this.target as SessionReference
                val owner = target.manager
                // A session is acquired and the reference registered only while the manager's
                // prepare count is nonzero and the reference is not released; otherwise nothing
                // happens. The !! throws if the playback looper is null.
                if (owner.prepareCount != 0 && !target.released) {
                    target.session = owner.acquireSession(owner.playbackLooper!!, target.eventDispatcher, this.payload as TrackFormat, false)
                    owner.sessionReferences.add(target)
                }
            }
            14 -> {
                val request = (this.target as CaptureCallback).request
                Threads.checkMainThread()
                val aborted = request.aborted
                val image = this.payload as CapturedImage
                // An aborted request closes the image so its resources are freed, and nothing is
                // delivered.
                if (aborted) {
                    image.close()
                }
                else {
                    // The capture future must already be done, or checkState throws
                    // IllegalStateException. The request is then marked complete and the image is
                    // handed to the dispatcher's executor.
                    Preconditions.checkState(request.captureState.future.isDone(), "onImageCaptured() must be called before onFinalResult()")
                    request.markComplete()

                    val dispatcher = request.dispatcher
                    dispatcher.executor.execute(CallbackTask(dispatcher, image, 1))
                }
            }

            15 -> {
                val request = (this.target as CaptureCallback).request
                Threads.checkMainThread()
                if (!request.aborted) {
                    Preconditions.checkState(request.captureState.future.isDone(), "onImageCaptured() must be called before onFinalResult()")
                    request.markComplete()

                    val dispatcher = request.dispatcher
                    // Delivery continues in opcode 20 on the dispatcher's executor, which resumes
                    // the continuation with a PhotoResult.
                    dispatcher.executor.execute(TaskDispatcher(20, dispatcher, this.payload as SavedOutput))
                }
            }

            16 -> {
                val request = (this.target as CaptureCallback).request
                Threads.checkMainThread()
                // Unlike the neighbouring branches, this one neither checks the capture future nor
                // marks the request complete; it only forwards the bitmap when the request is not
                // aborted.
                if (!request.aborted) {
                    val dispatcher = request.dispatcher
                    dispatcher.executor.execute(CallbackTask(dispatcher, this.payload as Bitmap, 2))
                }
            }

            17 -> {
                val request = (this.target as CaptureCallback).request
                Threads.checkMainThread()
                if (!request.aborted) {
                    Preconditions.checkState(request.captureState.future.isDone(), "onImageCaptured() must be called before onFinalResult()")
                    request.markComplete()

                    val error = this.payload as CaptureException
                    Threads.checkMainThread()
                    val dispatcher = request.dispatcher
                    // Opcode 19 resumes the continuation with this error as a failure.
                    dispatcher.executor.execute(TaskDispatcher(19, dispatcher, error))
                }
            }

            // Removing a request that is not queued leaves the queue unchanged.
            18 -> (this.target as CaptureQueue).requests.remove(this.payload as CaptureRequest)
            19 -> {
                val callback = (this.target as CallbackDispatcher).callback
                // Throws IllegalStateException with this message when no callback is set.
                checkNotNull(callback) { "One and only one callback is allowed." }
                val error = this.payload as CaptureException
                val continuation = callback.continuation as PendingContinuation<Any?>

                // The error is delivered only when canResume() returns true; otherwise it is
                // discarded.
                if (continuation.canResume()) {
                    continuation.resumeWith(Result.failure(error))
                }
            }
            20 -> {
                val callback = (this.target as CallbackDispatcher).callback

                Objects.requireNonNull(callback)
                // The payload is only checked for null; the PhotoResult is built from the
                // callback's file URI and output metadata.
                Objects.requireNonNull(this.payload as SavedOutput?)

                val continuation = callback.continuation as PendingContinuation<Any?>

                if (continuation.canResume()) {
                    val uri = (callback.file as File).toURI()
                    val metadata = (callback.options as OutputOptions).metadata as PhotoMetadata

                    continuation.resumeWith(Result.success(PhotoResult(uri, metadata)))
                }
            }

            21 -> {
                val tracker = target as PlaylistTracker
                val holder = tracker.holder
                val item = this.payload as PlaylistItem
                val owner = holder.owner
                val controller = owner as PlaylistController
                val playlists = controller.playlists
                (playlists.loaders.get(item.key) as PlaylistLoader).reload(true)
            }
            22 -> BitmapTarget.onBitmapLoaded(this.target as BitmapTarget, this.payload as Bitmap)
            23 -> {
                val tracker = this.target as SurfaceTracker
                val surface = this.payload as SurfaceEntry

                // Example: with two surfaces tracked, the first removal leaves one and nothing
                // completes. The second removal empties the set, so the completer is set and both
                // it and pendingFuture are cleared.
                synchronized(tracker.lock) {
                    (tracker.surfaces as HashSet<Any?>).remove(surface)
                    if ((tracker.surfaces as HashSet<Any?>).isEmpty()) {
                        (tracker.completer as Completer<Any?>).set(null)
                        tracker.completer = null
                        tracker.pendingFuture = null
                    }
                }
            }

            24 -> {
                val observer = this.payload as DataObserver
                val observable = this.target as ConstantObservable

                // On success the return inside try leaves run() at once, so onError runs only when
                // reading the future threw ExecutionException or InterruptedException; other
                // exceptions propagate.
                val error: Throwable = try {
                    observer.onNewData(observable.future.value)
                    return
                } catch (e: ExecutionException) {
                    e
                } catch (e: InterruptedException) {
                    e
                }

                observer.onError(error)
            }

            25 -> {
                val surface = this.target as DeferredSurface
                val stackTrace = this.payload as String?

                try {
                    // Blocks until the surface's termination future completes. Normal completion
                    // decrements the shared used count and logs it with the total count.
                    surface.terminationFuture.get()
                    val useCount = DeferredSurface.usedCount.decrementAndGet()
                    surface.logCounts("Surface terminated", useCount, DeferredSurface.totalCount.get())
                } catch (e: Exception) {
                    // On failure the used count is not decremented. The warning includes the
                    // stack-trace text passed as the payload, and the rethrow reports the closed
                    // flag and use count read under the surface lock.
                    CameraLogger.warn("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace)

                    synchronized(surface.lock) {
                        val closed = surface.closed
                        val useCount = surface.useCount
                        val message = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            surface, closed, useCount
                        )
                        throw IllegalArgumentException(message, e)
                    }
                }
            }
            26 -> (this.target as LiveDataHolder).liveData.removeObserver(this.payload as ObserverAdapter)
            27 -> {
                val value = (this.target as LiveDataHolder).liveData.getValue()
                val continuation = this.payload as Completer<Any?>

                // A live data with no value yet fails the completer with IllegalStateException;
                // otherwise the completer receives the value's data, which may itself be null.
                if (value == null) {
                    continuation.setException(
                        IllegalStateException("Observable has not yet been initialized with a value.")
                    )
                }
                else {
                    continuation.set(value.data)
                }
            }
            28 -> {
                val adapter = target as ObserverAdapter
                // Data is forwarded only while the adapter's active flag is set, so values
                // arriving after deactivation are not delivered.
                if (adapter.active.get()) {
                    val result = this.payload as ObservedValue
                    val data = result.data
                    adapter.observer.onNewData(data)
                }
            }
            else -> {
                val loader = this.target as PlaylistLoader
                // Clears the pending-load flag before loading the URI carried in the payload.
                loader.loadPending = false
                loader.load(this.payload as Uri)
            }
        }
    }
}
