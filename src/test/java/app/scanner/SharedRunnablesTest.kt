/*
 * Robolectric tests of tasks and listeners that pick their behaviour by a trailing kind number:
 * ScanTask kind 1 writes session metadata files, ScanTask kind 2 schedules a transport event,
 * MultiTaskRunnable kind 3 loads emoji fonts, and CameraTouchListener mode 2 passes a touch to a
 * list of listeners. Each test builds real collaborators, such as a file store in a temporary
 * directory, an in-memory event store or a thread pool, runs the code once, and then checks the
 * files, stored events or callbacks that resulted.
 */
package app.scanner

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.emoji2.text.l_2
import backendimpl.BackendRegistry
import backendimpl.DecoratingBackend
import callback.InitCallback
import crashmeta.UserMetadata
import crashstore.FileStore
import crashstore.MetaDataStore
import eventstore.EventStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduling.DefaultScheduler
import transportapi.ScheduleCallback
import transportcore.TransportContext
import transportcore.TransportEvent

@RunWith(RobolectricTestRunner::class)
class SharedRunnablesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun scanTask1WritesSessionFilesAndDeletesFailedRollouts() {
        // A fresh temporary directory for each run, so session files left from another run cannot
        // satisfy the reads below.
        val root = Files.createTempDirectory("meta").toFile()
        val meta = UserMetadata(MetaDataStore(FileStore(root)))
        meta.userId.set("u7", true)
        // One run writes three files under sessions/s1: user-data with the user id, keys with the
        // custom keys, and rollouts-state with the rollout list under rolloutsState.
        ScanTask(meta, "s1", mapOf("k" to "v"), listOf(mapOf("id" to "r1")), 1).run()
        val session = File(root, "sessions/s1")
        assertEquals("u7", JSONObject(File(session, "user-data").readText()).getString("userId"))
        assertEquals("v", JSONObject(File(session, "keys").readText()).getString("k"))
        assertEquals("r1", JSONObject(File(session, "rollouts-state").readText()).getJSONArray("rolloutsState").getJSONObject(0).getString("id"))
        // NaN cannot be written as JSON, so the rollouts file is removed.
        ScanTask(meta, "s1", emptyMap<String, String>(), listOf(Double.NaN), 1).run()
        assertFalse(File(session, "rollouts-state").exists())
        root.deleteRecursively()
    }

    @Test
    fun scanTask2SchedulesThroughBackendOrReportsUnregistered() {
        val store = EventStore()
        // The backend registered under cct adds the metadata sdk=35 to each event before it
        // reaches the store.
        val scheduler = DefaultScheduler(BackendRegistry(mapOf("cct" to DecoratingBackend(mapOf("sdk" to "35")))), store)
        val errors = ArrayList<Exception?>()
        val callback = ScheduleCallback { errors.add(it) }
        val event = TransportEvent("scan", "page")
        ScanTask(scheduler, TransportContext("cct"), callback, event, 2).run()
        // The stored pair shows both that the context was passed through and that the event was
        // copied with the added metadata.
        assertEquals(listOf(TransportContext("cct") to event.copy(metadata = mapOf("sdk" to "35"))), store.events)
        // single() also asserts that the callback ran exactly once, with a null error on success.
        assertNull(errors.single())
        // No backend is registered under none, so the callback receives an
        // IllegalArgumentException and nothing more is stored.
        ScanTask(scheduler, TransportContext("none"), callback, event, 2).run()
        assertTrue(errors[1] is IllegalArgumentException)
        assertEquals(1, store.events.size)
    }

    @Test
    fun emojiLoaderWithoutProviderFailsAndShutsDown() {
        // The pool has a core size of 0 and a one-second keep-alive; the check below shows that
        // the runnable shuts the pool down itself after failing.
        val executor = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        var failure: Throwable? = null
        val callback = object : InitCallback() {
            override fun onFailed(throwable: Throwable) { failure = throwable }
        }
        // No font provider is found here, so loading ends in onFailed with the message checked
        // below.
        MultiTaskRunnable(l_2(context), callback, executor, 3).run()
        assertEquals("EmojiCompat font provider not available on this device.", failure!!.message)
        assertTrue(executor.isShutdown)
    }

    @Test
    fun listenerListAsksEveryListener() {
        val calls = ArrayList<Int>()
        // The first listener consumes the event and the second does not; calls records the order
        // in which they ran.
        val listeners = arrayListOf<(View, MotionEvent) -> Boolean>({ _, _ -> calls.add(1); true }, { _, _ -> calls.add(2); false })
        val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // Mode 2 calls every listener in order, even after one returns true, and reports true if
        // any of them did.
        assertTrue(CameraTouchListener(2, listeners).onTouch(View(context), event))
        assertEquals(listOf(1, 2), calls)
        // With only the listener that returns false, the result is false.
        assertFalse(CameraTouchListener(2, arrayListOf(listeners[1])).onTouch(View(context), event))
    }
}
