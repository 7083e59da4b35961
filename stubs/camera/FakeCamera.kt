// Stand-in for the phone's back camera (a device): registers it with Robolectric and feeds ImageReaders frames made from a picture.
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Camera "0", back-facing, sensor mounted at 90 degrees. Needs the shadows ShadowCameraSession,
 * ShadowCameraImageReader and ShadowCameraExtensions in the Robolectric config (robolectric.properties
 * `shadows=`). Tests call [install], start the app's camera code, then [pump] frames. The picture is the file named by the system
 * property `camera.picture`, or the built-in sample page; it is what the user sees holding the phone
 * upright, so frames carry it turned to the sensor (a quarter turn anticlockwise), cropped to fill
 * the frame and zoomed by the request's CONTROL_ZOOM_RATIO.
 */
object FakeCamera {
    const val PICTURE = "camera.picture"

    /** Every repeating and still request sent to a session, oldest first. */
    val requests = CopyOnWriteArrayList<CaptureRequest>()

    /** The session that last got a repeating request. */
    @Volatile
    var session: ShadowCameraSession? = null

    /** Whether the camera offers the HDR extension (the app then takes JPEG stills); cleared by [install]. */
    @Volatile
    var hdr = false

    internal val readers = WeakHashMap<Surface, WeakReference<ImageReader>>()
    private val frameCache = object : LinkedHashMap<String, Array<ByteBuffer>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Array<ByteBuffer>>) = size > 4
    }
    private var picture: Pair<String, Bitmap>? = null

    fun install(context: Context = RuntimeEnvironment.getApplication()) {
        requests.clear()
        session = null
        hdr = false
        val manager = context.getSystemService(CameraManager::class.java)
        if ("0" in manager.cameraIdList) return
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(2560, 1440), Size(1920, 1080), Size(1280, 720), Size(640, 480))) {
            map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size) // JPEG
            if (size.width <= 1920) map.addOutputSize(size)
        }
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, // read by getCameraExtensionCharacteristics
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        }
        Shadow.extract<ShadowCameraManager>(manager).addCamera("0", characteristics)
    }

    /** Hands [frames] frames of the picture to every ImageReader that the current repeating request targets. */
    fun pump(frames: Int = 1) {
        repeat(frames) { session?.repeating?.let { deliver(it) } }
    }

    /** Queues one frame for each ImageReader that [request] targets and tells the reader's listener. */
    internal fun deliver(request: CaptureRequest) {
        for (target in request.targets) {
            val reader = synchronized(readers) { readers[target]?.get() } ?: continue
            val image = frame(reader.width, reader.height, reader.imageFormat, request.get(CaptureRequest.CONTROL_ZOOM_RATIO) ?: 1f) ?: continue
            val queue = Shadow.extract<ShadowCameraImageReader>(reader).frames
            synchronized(queue) { queue.add(image) }
            ReflectionHelpers.callStaticMethod<Any>(ImageReader::class.java, "postEventFromNative",
                ClassParameter.from(Any::class.java, WeakReference(reader)))
        }
    }

    /** What the preview shows on the portrait screen: the last repeating frame (1920x1080), turned upright. */
    fun previewPicture(): Bitmap? {
        val zoom = (requests.lastOrNull() ?: return null).get(CaptureRequest.CONTROL_ZOOM_RATIO) ?: 1f
        val frame = Bitmap.createBitmap(render(picture(picturePath()), 1920, 1080, zoom), 1920, 1080, Bitmap.Config.ARGB_8888)
        return Bitmap.createBitmap(frame, 0, 0, 1920, 1080, Matrix().apply { postRotate(90f) }, true)
    }

    private fun frame(width: Int, height: Int, format: Int, zoom: Float): Image? {
        if (format != ImageFormat.YUV_420_888 && format != ImageFormat.JPEG) return null
        val path = picturePath()
        val buffers = synchronized(frameCache) {
            frameCache.getOrPut("$path $width $height $format $zoom") {
                val argb = render(picture(path), width, height, zoom)
                if (format == ImageFormat.JPEG) arrayOf(jpeg(argb, width, height)) else yuv(argb, width, height)
            }
        }
        val planes: Array<Image.Plane> = if (format == ImageFormat.JPEG) arrayOf(FramePlane(buffers[0].duplicate(), 0, 0))
        else arrayOf(FramePlane(buffers[0].duplicate(), width, 1),
            FramePlane(buffers[1].duplicate().position(1).slice(), width, 2), // U: the odd bytes of the VU plane
            FramePlane(buffers[1].duplicate().limit(buffers[1].limit() - 1).slice(), width, 2)) // V: the even bytes
        return FrameImage(format, width, height, System.nanoTime(), planes)
    }

    private fun picturePath() = System.getProperty(PICTURE)?.takeIf { it.isNotBlank() } ?: "sample"

    private fun picture(path: String): Bitmap = synchronized(this) {
        picture?.takeIf { it.first == path }?.second ?: (if (path == "sample") samplePage()
        else File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } // decodeFile needs --add-opens java.io
            ?: throw IllegalArgumentException("$PICTURE: cannot read $path"))
            .also { picture = path to it }
    }

    /** The frame as ARGB pixels: frame pixel (x, y) shows upright point (height - 1 - y, x), scaled to cover. */
    private fun render(picture: Bitmap, width: Int, height: Int, zoom: Float): IntArray {
        val pw = picture.width
        val ph = picture.height
        val src = IntArray(pw * ph).also { picture.getPixels(it, 0, pw, 0, 0, pw, ph) }
        val scale = maxOf(height.toDouble() / pw, width.toDouble() / ph) * maxOf(zoom, 1f)
        val out = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val px = ((height - 1 - y + 0.5 - height / 2.0) / scale + pw / 2.0).toInt().coerceIn(0, pw - 1)
            val py = ((x + 0.5 - width / 2.0) / scale + ph / 2.0).toInt().coerceIn(0, ph - 1)
            out[y * width + x] = src[py * pw + px]
        }
        return out
    }

    private fun jpeg(argb: IntArray, width: Int, height: Int): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, bytes)
        return ByteBuffer.allocateDirect(bytes.size()).put(bytes.toByteArray()).flip()
    }

    /** BT.601 full range: a Y plane and an NV21 VU plane (each chroma sample averages a 2x2 block). */
    private fun yuv(argb: IntArray, width: Int, height: Int): Array<ByteBuffer> {
        val y = ByteBuffer.allocateDirect(width * height)
        val vu = ByteBuffer.allocateDirect(width * height / 2)
        for (i in argb.indices) {
            val p = argb[i]
            y.put(i, luma(p shr 16 and 255, p shr 8 and 255, p and 255).toByte())
        }
        for (row in 0 until height / 2) for (col in 0 until width / 2) {
            var r = 0
            var g = 0
            var b = 0
            for (p in intArrayOf(argb[2 * row * width + 2 * col], argb[2 * row * width + 2 * col + 1],
                argb[(2 * row + 1) * width + 2 * col], argb[(2 * row + 1) * width + 2 * col + 1])) {
                r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255
            }
            r /= 4; g /= 4; b /= 4
            vu.put(row * width + 2 * col, ((32768 * r - 27439 * g - 5329 * b + 32768 shr 16) + 128).coerceIn(0, 255).toByte())
            vu.put(row * width + 2 * col + 1, ((-11059 * r - 21709 * g + 32768 * b + 32768 shr 16) + 128).coerceIn(0, 255).toByte())
        }
        return arrayOf(y, vu)
    }

    private fun luma(r: Int, g: Int, b: Int) = (19595 * r + 38470 * g + 7471 * b + 32768 shr 16).coerceIn(0, 255)

    /**
     * A plain A-format sheet (440 x 622, about 13% of the frame, as the app keeps pages of 3000..100000 px² at
     * scale 0.5), turned by 5 degrees, with a few grey text lines, on a dark table (1080 x 1920, upright).
     */
    private fun samplePage(): Bitmap {
        val w = 1080
        val h = 1920
        val cos = Math.cos(Math.toRadians(5.0))
        val sin = Math.sin(Math.toRadians(5.0))
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val u = (x - 540) * cos + (y - 940) * sin // page coordinates, centre (540, 940)
            val v = -(x - 540) * sin + (y - 940) * cos
            val shade = y * 24 / h
            px[y * w + x] = when {
                Math.abs(u) > 220 || Math.abs(v) > 311 -> rgb(52 + shade, 56 + shade, 64 + shade)
                Math.abs(u) < 173 && v > -253 && v < 200 && (v + 253).toInt() % 32 < 7 -> rgb(120, 120, 124)
                else -> rgb(236 - shade, 234 - shade, 226 - shade)
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    private class FramePlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getBuffer() = buffer
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
    }

    private class FrameImage(private val format: Int, private val width: Int, private val height: Int,
                             private val timestamp: Long, private val planes: Array<Image.Plane>) : Image() {
        init { mIsImageValid = true }
        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() { mIsImageValid = false }
    }
}
