/*
 * Wraps deferred work in a Runnable: the constructors store up to four untyped values and an id,
 * and run() casts them back and branches on the id. Id 0 puts a newly captured page on the camera
 * screen. Id 1 writes per-session user, key and rollout metadata, and id 2 schedules a transport
 * event on a named backend. The remaining ids hand their values straight to static library
 * functions. Each branch expects its types in its slots, so a mismatch only throws a
 * ClassCastException when run() executes.
 */
package app.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import android.widget.ImageView

import com.landaren.scanner.CameraActivity
import com.yandex.mobile.ads.impl.g20
import com.yandex.mobile.ads.impl.su0
import com.yandex.mobile.ads.impl.y21
import crashmeta.UserMetadata
import crashstore.MetaDataStore
import crashutil.CommonUtils
import images.ImageTarget
import scheduling.DefaultScheduler
import tasks.CriticalSectionTask
import transportapi.ScheduleCallback
import transportcore.TransportContext
import transportcore.TransportEvent

import io.appmetrica.analytics.impl.D0_2
import io.appmetrica.analytics.plugins.PluginErrorDetails

import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.logging.Logger

import org.json.JSONObject
import org.opencv.core.Mat

// Runs one of several deferred tasks, chosen by id, on the values it was created with.
class ScanTask(val object1: Any?, val object2: Any?, val object3: Any?, val object4: Any?, val id: Int) : Runnable {

    /**
     * Takes the string second but stores it as object4, moving the next two arguments into object2
     * and object3. Because String? is more specific than Any?, a call whose second argument is
     * typed String selects this constructor rather than the primary one.
     */
    constructor(object1: Any?, object4: String?, object2: Any?, object3: Any?, id: Int) :
        this(object1, object2, object3, object4, id)

    /**
     * Reorders the same way: ref and ads fill object1 and object2, the string goes to object4 and
     * the fourth argument to object3, which is what branches 3 and 4 cast.
     */
    constructor(ref: kotlin.jvm.internal.u_2, ads: g20, object4: String?, object3: Any?, id: Int) :
        this(ref, ads, object3, object4, id)

    override fun run() {

        when (id) {
            0 -> {
                val cameraActivity = object1 as CameraActivity
                // The non-null cast of object3 throws if no bitmap was supplied, while a null Mat
                // is accepted; the page is tagged with the filter currently selected in
                // filterAdapter.
                cameraActivity.scanAdapter.addItem(
                    object2 as Mat?,
                    object3 as Bitmap,
                    cameraActivity.filterAdapter.items[cameraActivity.filterAdapter.selectedIndex].type,
                    cameraActivity.currentDocument
                )

                cameraActivity.showBitmap(object3, false)
                cameraActivity.customToast.dismissToast()
                val fallbackCorners = cameraActivity.fallbackCorners
                // lastCorners keeps the corners unscaled, while cornerPoints below receives them
                // divided by scaleFactor.
                cameraActivity.lastCorners = fallbackCorners

                // scale points back to normal
                val copy = ArrayList<PointF>(fallbackCorners.size)
                for (point in fallbackCorners) {
                    // Example: scaleFactor 0.5 gives scale 2, so (100, 40) becomes (200, 80).
                    // A factor of zero gives infinite coordinates.
                    val scale = 1.0f / cameraActivity.scaleFactor.toFloat()
                    copy.add(
                        PointF(
                            point.x.toFloat() * scale,
                            scale * point.y.toFloat()
                        )
                    )
                }
                cameraActivity.cornerPoints = copy.toTypedArray()

                // Reset only after the page, the bitmap and the corner points are all in place.
                cameraActivity.animating.set(false)

                // A non-null message replaces the current toast for 5000 ms; without one, any
                // toast is simply dismissed.
                val message = object4 as String?
                if (message != null) {
                    cameraActivity.customToast.dismissToast()
                    cameraActivity.customToast.showToast(message, false, 5000L, false)

                } else {
                    cameraActivity.customToast.dismissToast()
                }
            }

            1 -> {
                val userMetadata = object1 as UserMetadata
                val sessionIdentifier = userMetadata.userId.reference
                // object4 serves as the session key: it names both session files and the key-data
                // write.
                val rolloutsStatesSerializable = object4 as String?
                val localFileStorage = userMetadata.metaDataStore

                // The user-data file is written only when a user id is set; the key-data and
                // rollout writes below are gated separately, each on its own input.
                if (sessionIdentifier != null) {
                    val userByKey = userMetadata.userId.reference
                    val reportPathCreator = localFileStorage.fileStore.getSessionFile(
                        rolloutsStatesSerializable,
                        "user-data"
                    )
                    var fileWriter: BufferedWriter? = null
                    // Errors are logged rather than rethrown, so the key-data and rollout writes
                    // still run; the finally block hands the writer to closeOrLog whether or not
                    // it was opened.
                    try {
                        // Example: a user id u1 is written as {"userId":"u1"}, encoded with
                        // MetaDataStore.UTF_8.
                        val metadataObject = JSONObject()
                        metadataObject.put("userId", userByKey)
                        val serializedMetadata = metadataObject.toString()
                        fileWriter = BufferedWriter(
                            OutputStreamWriter(FileOutputStream(reportPathCreator), MetaDataStore.UTF_8)
                        )
                        fileWriter.write(serializedMetadata)
                        fileWriter.flush()
                    } catch (e: java.lang.Exception) {
                        Log.w("FirebaseCrashlytics",
                            "Error serializing user metadata.",
                            e
                        )
                    } finally {
                        CommonUtils.closeOrLog(fileWriter,
                            "Failed to close user metadata file."
                        )
                    }
                }
                // Only the Map type itself is checked at run time, so wrong key or value types
                // fail later, where they are read.
                @Suppress("UNCHECKED_CAST")
                val keysToResources = object2 as Map<String, String>
                if (!keysToResources.isEmpty()) {
                    localFileStorage.writeKeyData(
                        rolloutsStatesSerializable, keysToResources, false
                    )
                }
                // A value that is not a List throws here; an empty list skips the rollouts file
                // entirely.
                val rolloutsState = object3 as List<*>
                if (!rolloutsState.isEmpty()) {
                    val reportPathCreator =
                        localFileStorage.fileStore.getSessionFile(
                            rolloutsStatesSerializable,
                            "rollouts-state"
                        )
                    if (rolloutsState.isEmpty()) {
                        MetaDataStore.deleteFileWithMessage(
                            reportPathCreator, "Rollout state is empty for session: $rolloutsStatesSerializable",
                        )
                    } else {
                        var fileWriter: BufferedWriter? = null
                        try {
                            val serializedRolloutsState =
                                MetaDataStore.serializeRollouts(rolloutsState)
                            fileWriter = BufferedWriter(
                                OutputStreamWriter(
                                    FileOutputStream(reportPathCreator),
                                    MetaDataStore.UTF_8
                                )
                            )
                            fileWriter.write(serializedRolloutsState)
                            fileWriter.flush()
                        } catch (e: java.lang.Exception) {
                            Log.w(
                                "FirebaseCrashlytics", "Error serializing rollouts state.", e
                            )
                            // On failure the rollouts file is deleted, so no half-written state
                            // remains for the session.
                            MetaDataStore.deleteFile(reportPathCreator)
                        } finally {
                            CommonUtils.closeOrLog(
                                fileWriter, "Failed to close rollouts state file."
                            )
                        }
                    }
                }
            }
            2 -> {
                val transportContext = object2 as TransportContext
                val backendName = transportContext.backendName
                val callback = object3 as ScheduleCallback
                val event = object4 as TransportEvent
                val scheduler = object1 as DefaultScheduler
                val logger: Logger = DefaultScheduler.LOGGER

                // Every outcome goes to the callback instead of being thrown: null on success, an
                // IllegalArgumentException for an unregistered backend, or whatever exception the
                // lookup, decorate or critical section raised.
                try {
                    val transport = scheduler.backendRegistry.get(backendName)
                    if (transport == null) {
                        val errorMessage = "Transport backend '$backendName' is not registered"
                        logger.warning(errorMessage)
                        callback.onSchedule(IllegalArgumentException(errorMessage))
                    } else {
                        // The decorated event, not the original, is what the critical-section task
                        // receives.
                        val decoratedEvent = transport.decorate(event)
                        scheduler.guard.runCriticalSection(
                            CriticalSectionTask(scheduler, transportContext, decoratedEvent, 1)
                        )
                        callback.onSchedule(null)
                    }
                } catch (e2: Exception) {
                    logger.warning("Error scheduling event " + e2.message)
                    callback.onSchedule(e2)
                }
            }
            // Ids 3 and 4 pass their slots in the order object1, object2, object4, object3, and
            // differ only in whether the last is cast to ImageView or ImageTarget.
            3 -> {
                val s = object4 as String?
                val imageView = object3 as ImageView?

                g20.g(object1 as kotlin.jvm.internal.u_2, object2 as g20, s, imageView)

            }
            4 -> {

                g20.f(object1 as kotlin.jvm.internal.u_2, object2 as g20, object4 as String?, object3 as ImageTarget?)

            }
            // The nullable casts let empty slots pass through as null; only a value of the wrong
            // type throws.
            5 -> {
                val bVar = object3 as y21.a_2?
                val context = object1 as Context?
                val su0 = object2 as su0?
                val y21 = object4 as y21?
                com.yandex.mobile.ads.impl.y21.b(context, su0, bVar, y21)
            }
            else -> {
                // Any id not matched above, negative ones included, lands here.
                val details = object3 as PluginErrorDetails?
                D0_2.a(object1 as D0_2?, object4 as String?, object2 as String?, details)
            }
        }
    } // end of run
} // end of ScanTask class
