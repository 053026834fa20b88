/*
 * Robolectric tests of TaskDispatcher, mostly one opcode per test. Each test builds a target and a
 * payload, runs TaskDispatcher(opcode, target, payload) and checks the effect through recording
 * listeners, futures or a real SQLite table. The shared fields collect analytics events, observer
 * values, continuation results and postview bitmaps; JUnit makes a fresh instance for each test,
 * so these start empty every time. Work posted to a handler shows up only after the main looper is
 * idled by hand. Database work runs on a separate thread, because the database refuses the main
 * thread.
 */
package runner

import analytics.AnalyticsCollector
import android.database.DatabaseUtils
import android.database.sqlite.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.*
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.lifecycle.LiveData
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.notifee.core.database.NotifeeCoreDatabase_Impl
import camera.*
import cameraimpl.*
import com.facebook.react.bridge.ReactContext
import com.google.common.util.concurrent.*
import common.Holder
import coroutines.PendingContinuation
import drm.*
import format.TrackFormat
import imagecapture.*
import imageloader.BitmapTarget
import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter
import io.invertase.firebase.interfaces.NativeEvent
import media.PhotoMetadata
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import output.SavedOutput
import player.*
import playlist.*
import repository.*
import result.PhotoResult
import source.PlaylistLoader
import support.*
import tracking.SurfaceTracker
import workresult.RetryResult
import java.io.File
import java.util.concurrent.*
import kotlin.coroutines.*

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    // Each entry is (flag, payload, kind) as the collector's listener received it, for example
    // (1012, "decoder", 3).
    private val events = ArrayList<Triple<Int, Any?, Int>>()
    // The listener's collector fills events, so the analytics sent by opcodes 0 and 1 land in that
    // list.
    private val listener = ComponentListener(Player(AnalyticsCollector().apply {
        listeners.add { flag, event -> events.add(Triple(flag, event.payload, event.kind)) }
    }))
    private val seen = ArrayList<Any?>()
    private val observer = object : DataObserver {
        override fun onNewData(value: Any?) {
            // The value "interrupt" throws before anything is recorded, which lets the opcode 24
            // test see where that exception ends up.
            if (value == "interrupt") throw InterruptedException()
            seen.add(value)
        }

        override fun onError(t: Throwable) {
            seen.add(t)
        }
    }
    // Every result that a capture continuation is resumed with, in order.
    private val resumed = ArrayList<Result<Any?>>()
    private val bitmaps = ArrayList<Bitmap>()
    private val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    // The dispatcher works on the calling thread, so its effects are visible on return unless it
    // posts to a handler.
    private fun run(opcode: Int, target: Any?, payload: Any?) = TaskDispatcher(opcode, target, payload).run()

    // getFuture runs its block at once, so completer is assigned before the pair is built; the
    // future finishes only through that completer.
    private fun completer(): Pair<Completer<Any?>, ListenableFuture<Any?>> {
        lateinit var completer: Completer<Any?>
        val future = CallbackToFutureAdapter.getFuture { completer = it; "test" }
        return completer to future
    }

    // Runs block on a fresh thread and waits for it; any failure there comes back as
    // ExecutionException and fails the test. This is needed because the database refuses the main
    // thread, and Robolectric runs tests on that thread.
    private fun inBackground(block: () -> Unit) {
        Executors.newSingleThreadExecutor().submit(block).get()
    }

    // Inserts one work_data row per id through the writable connection.
    private fun database(vararg ids: String) = NotifeeCoreDatabase_Impl(RuntimeEnvironment.getApplication()).apply {
        ids.forEach { getOpenHelper().writableDatabase.execSQL("INSERT INTO work_data (id) VALUES (?)", arrayOf(it)) }
    }

    // Joins all ids with commas, for example "a,b", so the table can be compared as one string.
    private fun ids(database: NotifeeCoreDatabase_Impl) =
        DatabaseUtils.stringForQuery(database.getOpenHelper().readableDatabase, "SELECT group_concat(id) FROM work_data", null)

    // A direct executor runs callbacks on the caller's thread, so results are recorded before run
    // returns.
    private fun request(): CaptureRequest {
        val continuation = PendingContinuation(Continuation<Any?>(EmptyCoroutineContext) { resumed.add(it) })
        val callback = PictureCallback(continuation, File("photo.jpg"), OutputOptions(PhotoMetadata())) { bitmaps.add(it) }
        return CaptureRequest(CallbackDispatcher(Executor { it.run() }, callback))
    }

    private fun playlistUri() = Uri.fromFile(File.createTempFile("playlist", ".m3u8").apply { writeText("first.ts") })

    @Test
    fun decoderReleaseReachesTheListeners() {
        // With no handler, the release goes straight to the collector with flag 1012, the decoder
        // name as payload and kind 3.
        run(0, EventDispatcher(null, listener), "decoder")
        assertEquals(listOf(Triple(1012, "decoder", 3)), events)
    }

    @Test
    fun trackConfigIsPostedToTheListenersThroughTheHandler() {
        val config = TrackConfig()
        run(1, Holder(AudioRenderer(EventDispatcher(Handler(Looper.getMainLooper()), listener))), config)
        // A handler posts the config, so nothing arrives until the main looper idles.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // A dispatcher with no handler delivers nothing here, so only the first config is
        // recorded, as (1031, config, 1).
        run(1, Holder(AudioRenderer(EventDispatcher(null, listener))), TrackConfig())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple(1031, config, 1)), events)
    }

    @Test
    fun workerRetriesOnceConstraintsAreUnmetElseFollowsTheInnerResult() {
        val inner = SettableFuture.create<Any?>()
        val worker = ConstraintTrackingWorker()
        // Opcode 2 links the worker's future to inner: once inner holds "done", so does the
        // worker's future.
        run(2, worker, inner)
        inner.set("done")
        assertEquals("done", worker.future.get())
        val stopped = ConstraintTrackingWorker().apply { areConstraintsUnmet = true }
        // With its constraints unmet, the worker gets a RetryResult, even though inner already
        // holds a value.
        run(2, stopped, inner)
        assertTrue(stopped.future.get() is RetryResult)
    }

    @Test
    fun listedRowsAreDeleted() = inBackground {
        val database = database("a", "b", "c")
        // The null entry removes no row, and "c" removes its own row, leaving "a,b".
        run(3, WorkDataStore(WorkDataQueries(database)), listOf(null, "c"))
        assertEquals("a,b", ids(database))
    }

    @Test
    fun rowIsDeletedAndTheStatementReleasedEvenWhenTheDeleteFails() = inBackground {
        val database = database("a", "b")
        var released = 0
        val statement = object : DeleteStatement(database, "DELETE FROM work_data WHERE id = ?") {
            override fun release(statement: SQLiteStatement) {
                released++
                super.release(statement)
            }
        }
        val store = WorkDataStore(WorkDataQueries(database, statement))
        run(4, store, "a")
        // From here on, the trigger aborts every DELETE with an SQLiteException.
        database.getOpenHelper().writableDatabase.execSQL("CREATE TRIGGER keep BEFORE DELETE ON work_data BEGIN SELECT RAISE(ABORT, 'kept'); END")
        assertThrows(SQLiteException::class.java) { run(4, store, "b") }
        assertEquals("b", ids(database))
        // Two releases, one per run, show that the statement is released even when the delete
        // throws, and the failed delete leaves "b" in the table.
        assertEquals(2, released)
    }

    @Test
    fun queuedEventsReachJavaScriptInOrderOnceAttachedAndReady() {
        val emitter = ReactNativeFirebaseEventEmitter()
        val context = ReactContext()
        val first = object : NativeEvent {}
        val second = object : NativeEvent {}
        run(7, emitter, first)
        // Attaching the context alone delivers nothing, because JavaScript is not yet ready.
        run(6, emitter, context)
        run(7, emitter, second)
        assertTrue(context.events.isEmpty())
        // Readiness flushes the queue, so both events arrive in the order they were sent.
        run(5, emitter, true)
        assertEquals(listOf(first, second), context.events)
    }

    @Test
    fun callbackReceivesTheUseCase() {
        val updated = ArrayList<UseCase>()
        val callback = UseCaseStateCallback { updated.add(it) }
        val useCase = UseCase()
        val preview = PreviewUseCase()
        // Opcodes 8 and 11 both pass the target use case to onUseCaseUpdated.
        run(8, useCase, callback)
        run(11, preview, callback)
        assertEquals(listOf(useCase, preview), updated)
    }

    @Test
    fun executorIsShutDownThreadQuitAndCompleterCompleted() {
        val executor = CameraExecutor()
        val thread = HandlerThread("camera").apply { start() }
        val (completer, future) = completer()
        // With a handler thread, opcode 9 shuts the executor service down, quits the thread and
        // completes the completer; join waits up to 5 s for the thread to end.
        run(9, ExecutorHolder(executor, thread), completer)
        thread.join(5000)
        assertTrue(executor.executorService.isShutdown && !thread.isAlive && future.isDone)
        val alone = CameraExecutor()
        val (plain, plainFuture) = completer()
        // Without a handler thread, the executor keeps running, but the completer is still
        // completed.
        run(9, ExecutorHolder(alone, null), plain)
        assertTrue(!alone.executorService.isShutdown && plainFuture.isDone)
    }

    @Test
    fun targetIsReleasedThenThePayloadIfAny() {
        val released = ArrayList<String>()
        // Opcode 10 releases the target before the payload; a null payload releases only the
        // target.
        run(10, Releasable { released.add("target") }, Releasable { released.add("payload") })
        run(10, Releasable { released.add("alone") }, null)
        assertEquals(listOf("target", "payload", "alone"), released)
    }

    @Test
    fun receiverAcceptsTheRequest() {
        val accepted = ArrayList<CameraRequest>()
        val request = CameraRequest()
        run(12, RequestReceiver { accepted.add(it) }, request)
        assertEquals(listOf(request), accepted)
    }

    @Test
    fun sessionIsAcquiredOnlyWhilePreparedAndNotReleased() {
        val manager = SessionManager().apply { playbackLooper = Looper.getMainLooper() }
        val reference = SessionReference(manager, null)
        // prepareCount is 0, so no session is acquired.
        run(13, reference, TrackFormat())
        assertNull(reference.session)
        manager.prepareCount = 1
        val released = SessionReference(manager, null).apply { this.released = true }
        // A released reference gets no session, even while the manager is prepared.
        run(13, released, TrackFormat())
        val format = TrackFormat()
        run(13, reference, format)
        assertNull(released.session)
        assertSame(format, reference.session!!.format)
        // The acquired session holds the given format, and only the live reference joins the
        // manager's set.
        assertEquals(setOf(reference), manager.sessionReferences)
    }

    @Test
    fun capturedImageResumesTheCallbackUnlessAbortedAndBitmapReachesPostview() {
        val request = request()
        var closed = 0
        val image = CapturedImage { closed++ }
        // Before the capture state's future is done, opcode 14 throws IllegalStateException with
        // this message.
        val early = assertThrows(IllegalStateException::class.java) { run(14, CaptureCallback(request), image) }
        assertEquals("onImageCaptured() must be called before onFinalResult()", early.message)
        // Completing the capture state lets the next call resume the continuation with the image.
        request.captureState.completer.set(null)
        run(14, CaptureCallback(request), image)
        // An aborted request raises no error even though its capture state is still pending, and
        // it resumes nothing.
        run(14, CaptureCallback(request().apply { aborted = true }), image)
        // Opcode 16 hands the bitmap to the postview receiver.
        run(16, CaptureCallback(request), bitmap)
        // Across the three opcode 14 calls, the image is closed exactly once, and the request ends
        // up marked complete.
        assertTrue(request.completed && closed == 1)
        assertEquals(listOf(Result.success(image)), resumed)
        assertEquals(listOf(bitmap), bitmaps)
    }

    @Test
    fun savedOutputResumesWithThePhotoResult() {
        val request = request().apply { captureState.completer.set(null) }
        // Opcode 15 resumes with a PhotoResult built from the callback: the URI of its file and
        // the very same metadata object its options hold.
        run(15, CaptureCallback(request), SavedOutput())
        val result = resumed.single().getOrThrow() as PhotoResult
        assertEquals(File("photo.jpg").toURI(), result.uri)
        assertSame(request.dispatcher.callback.options.metadata, result.metadata)
    }

    @Test
    fun captureErrorResumesTheContinuationOnce() {
        val request = request().apply { captureState.completer.set(null) }
        val error = CaptureException("failed")
        run(17, CaptureCallback(request), error)
        // Opcode 19 is given the dispatcher itself; with the continuation already resumed, it
        // neither resumes it again nor throws.
        run(19, request.dispatcher, CaptureException("again"))
        assertSame(error, resumed.single().exceptionOrNull())
    }

    @Test
    fun requestLeavesTheQueue() {
        val request = request()
        val queue = CaptureQueue().apply { requests += request }
        run(18, queue, request)
        assertTrue(queue.requests.isEmpty())
    }

    @Test
    fun itemLoaderReloadsItsPlaylistNow() {
        val uri = playlistUri()
        val loader = PlaylistLoader(uri).apply { loadPending = true }
        // Opcode 21 finds the loader by the item's Uri and loads even though loadPending is set,
        // so the reload is forced.
        run(21, PlaylistTracker(Holder(PlaylistController(Playlists().apply { loaders[uri] = loader }))), PlaylistItem(uri))
        assertEquals(listOf("first.ts"), loader.lines)
    }

    @Test
    fun otherOpcodesClearThePendingFlagAndLoadThePlaylist() {
        val loader = PlaylistLoader(Uri.EMPTY).apply { loadPending = true }
        // An opcode with no case of its own, here -1, clears loadPending and loads the payload Uri
        // rather than the loader's empty one.
        run(-1, loader, playlistUri())
        assertFalse(loader.loadPending)
        assertEquals(listOf("first.ts"), loader.lines)
    }

    @Test
    fun targetFutureCompletesWithTheBitmap() {
        val target = BitmapTarget()
        // Opcode 22 sets the target's future to the bitmap.
        run(22, target, bitmap)
        assertSame(bitmap, target.future.get())
    }

    @Test
    fun lastSurfaceLeavingCompletesAndClearsTheTracker() {
        val first = SurfaceEntry()
        val last = SurfaceEntry()
        val (completer, future) = completer()
        val tracker = SurfaceTracker().apply { surfaces += listOf(first, last); this.completer = completer; pendingFuture = future }
        // Removing one of the two surfaces leaves the completer pending and pendingFuture in
        // place.
        run(23, tracker, first)
        assertFalse(future.isDone || tracker.pendingFuture == null)
        // Removing the last surface completes the future and sets both completer and pendingFuture
        // to null.
        run(23, tracker, last)
        assertTrue(future.isDone && tracker.completer == null && tracker.pendingFuture == null)
    }

    @Test
    fun observerGetsTheConstantValueOrTheError() {
        val failure = RuntimeException()
        // Opcode 24 reads the future's value and gives it to onNewData.
        run(24, ConstantObservable(ValueFuture(Futures.immediateFuture("value"))), observer)
        // A failed future reaches onError as the ExecutionException thrown by get, with the
        // original exception as its cause.
        run(24, ConstantObservable(ValueFuture(Futures.immediateFailedFuture(failure))), observer)
        // The InterruptedException thrown by onNewData also ends up in onError.
        run(24, ConstantObservable(ValueFuture(Futures.immediateFuture("interrupt"))), observer)
        assertEquals("value", seen[0])
        assertSame(failure, (seen[1] as ExecutionException).cause)
        assertTrue(seen[2] is InterruptedException)
    }

    @Test
    fun surfaceTerminationIsCountedOrFails() {
        // The counters are static and shared, so they are set first: used 2, total 3.
        DeferredSurface.usedCount.set(2)
        DeferredSurface.totalCount.set(3)
        // A normal termination lowers used to 1 and logs "Surface terminated[total_surfaces=3,
        // used_surfaces=1](...)".
        run(25, DeferredSurface().apply { terminationFuture.set(null) }, "trace")
        val failed = DeferredSurface().apply { closed = true; terminationFuture.setException(RuntimeException()) }
        // A failed termination throws IllegalArgumentException naming the closed flag and the use
        // count. It keeps used at 1 and logs a line that ends with the payload after "Stack
        // Trace:".
        val error = assertThrows(IllegalArgumentException::class.java) { run(25, failed, "trace") }
        assertTrue(error.message!!.contains("[closed: true, use_count: 0]"))
        assertEquals(1, DeferredSurface.usedCount.get())
        val logs = ShadowLog.getLogsForTag("DeferrableSurface").map { it.msg }
        assertTrue(logs[0].startsWith("Surface terminated[total_surfaces=3, used_surfaces=1](") && logs[1].endsWith("Stack Trace:\ntrace"))
    }

    @Test
    fun adapterLeavesTheObservers() {
        val liveData = LiveData<ObservedValue>(null)
        val adapter = ObserverAdapter(observer)
        liveData.observers.add(adapter)
        // Opcode 26 removes the adapter from the live data's observers.
        run(26, LiveDataHolder(liveData), adapter)
        assertTrue(liveData.observers.isEmpty())
    }

    @Test
    fun completerGetsTheValueOrFailsWithoutOne() {
        val (completer, future) = completer()
        // Opcode 27 completes with the data inside the held ObservedValue.
        run(27, LiveDataHolder(LiveData(ObservedValue("data"))), completer)
        assertEquals("data", future.get())
        val (unset, unsetFuture) = completer()
        // With no value held, the future fails with IllegalStateException.
        run(27, LiveDataHolder(LiveData(null)), unset)
        assertTrue(assertThrows(ExecutionException::class.java) { unsetFuture.get() }.cause is IllegalStateException)
    }

    @Test
    fun onlyAnActiveAdapterPassesData() {
        val adapter = ObserverAdapter(observer)
        // Opcode 28 gives the ObservedValue's data to the observer only while the adapter is
        // active.
        run(28, adapter, ObservedValue("first"))
        adapter.active.set(false)
        run(28, adapter, ObservedValue("late"))
        assertEquals(listOf<Any?>("first"), seen)
    }
}
