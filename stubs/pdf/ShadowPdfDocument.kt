// Stand-in for the device's PDF renderer behind android.graphics.pdf.PdfDocument: pages draw into bitmaps, writeTo writes a plain PDF 1.4 of JPEG images.
package pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Each page is a white bitmap of the page's size; writeTo shows each finished one as an image filling its MediaBox. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val open = HashMap<PdfDocument.Page, Bitmap>()
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()

    /**
     * A second page can be started while one is still open here; PdfDocument throws
     * IllegalStateException instead.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val make = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        make.isAccessible = true
        return make.newInstance(Canvas(bitmap), info).also { open[it] = bitmap }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages.add(page.info to open.remove(page)!!)
    }

    /**
     * Pages still open are left out here, where PdfDocument throws; each finished page is written
     * as a JPEG picture, so drawn text and vectors become pixels.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n$dict\n".toByteArray())
            if (stream != null) {
                pdf.write("stream\n".toByteArray())
                pdf.write(stream)
                pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
        for ((i, page) in pages.withIndex()) {
            val (info, bitmap) = page
            val (w, h) = info.pageWidth to info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${draw.size} >>", draw)
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        for (offset in offsets) pdf.write(String.format(Locale.ROOT, "%010d 00000 n \n", offset).toByteArray())
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    protected fun close() {
        (open.values + pages.map { it.second }).forEach { it.recycle() }
        open.clear()
        pages.clear()
    }
}
