/*
 * Receives camera frames from an ImageReader and passes each one to a ScanFrameTask, with the mode
 * fixed at construction. Mode 0 uses activity.executor and drops a frame when two or more tasks
 * are already waiting in its queue. Other modes send every frame to executorService.
 */
package app.scanner

import android.media.Image
import android.media.ImageReader

import com.landaren.scanner.CameraActivity

import java.util.concurrent.ThreadPoolExecutor

class CameraImageListener(activity: CameraActivity, mode: Int) :
    ImageReader.OnImageAvailableListener {
    private val activity: CameraActivity
    private val mode: Int

    init {
        this.activity = activity
        this.mode = mode
    }

    override fun onImageAvailable(reader: ImageReader) {
        when (mode) {
            0 -> {
                val image: Image
                try {
                    // acquireLatestImage returns null when no new frame is ready, and the callback
                    // then ends.
                    image = reader.acquireLatestImage() ?: return
                } catch (_: IllegalStateException) {
                    return
                }
                val executor: ThreadPoolExecutor = activity.executor
                // A dropped frame must be closed here, or the reader keeps holding it. For
                // example, with 2 tasks queued, the frame is closed and never scanned.
                if (executor.queue.size < 2) {
                    activity.executor.execute(ScanFrameTask(activity, image, 0))
                } else {
                    image.close()
                }
            }
            else -> {
                // This path has no queue limit. As above, an IllegalStateException, thrown while the
                // previous image is still held, drops the frame.
                val image: Image? = try {
                    reader.acquireLatestImage()
                } catch (_: IllegalStateException) {
                    return
                }
                if (image != null) {
                    activity.executorService.execute(ScanFrameTask(activity, image, 1))
                }
            }
        }
    }
}
