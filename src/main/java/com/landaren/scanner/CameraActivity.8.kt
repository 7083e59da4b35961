package com.landaren.scanner

import app.scanner.ContourAnalysis
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.view.TextureView
import detection.DetectionResult
import org.opencv.core.Core
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraActivity : f.k_2() {


    lateinit var textureView: TextureView
    lateinit var cameraManager: CameraManager
    lateinit var backgroundHandler: Handler
    lateinit var gabor: ArrayList<Mat>
    val scaleFactor = 4.0
  var lastCorners2: Array<Point> = arrayOf(
        Point(0.0, 0.0),
        Point(0.0, 0.0),
        Point(0.0, 0.0),
        Point(0.0, 0.0)
    )
    var lastFrameTime: Long = 0L
    val frameInterval: Long = 0L


    fun detectDocumentContour(inputMat: Mat): DetectionResult {
        val originalMat = inputMat

        // originalMat is the same object as inputMat, so the normalize, the HSV round trip and the
        // blurs below all overwrite the caller's frame, and it is released again at the end of
        // this step.
        Core.normalize(originalMat, originalMat, 0.0,255.0,  Core.NORM_MINMAX)

        // --- 1. Convertir a HSV y separar canales ---
        val image = Mat()
        Imgproc.cvtColor(originalMat,image, Imgproc.COLOR_BGR2HSV)

        val matChannels = arrayOfNulls<Mat>(3)
        val listMats = ArrayList<Mat>()
        Core.split(image, listMats)
        matChannels[0] = listMats[0]
        matChannels[1] = listMats[1]
        matChannels[2] = listMats[2]

        // --- 2. Canales S y V ---
        val aChannel = matChannels[1]
        val bChannel = matChannels[2]

        // --- 3. Convertir a float y restar al canal V una parte del canal S ---
        val aChannelFloat = Mat()
        val bChannelFloat = Mat()

        aChannel!!.convertTo(aChannelFloat, CvType.CV_32F)
        bChannel!!.convertTo(bChannelFloat, CvType.CV_32F)


        // V = max(V - (70 / 255) * S, 0)

        Core.multiply(aChannelFloat, Scalar(0.27450980392156865),aChannelFloat)
        // With the factor 70/255 ≈ 0.2745, a pixel with S = 200 and V = 120 becomes 120 − 54.9 ≈
        // 65.1. Saturated colours darken, while grey or white pixels (low S) keep nearly all their
        // V.
        Core.subtract(bChannelFloat,aChannelFloat,bChannelFloat)
        Core.max(bChannelFloat, Scalar(0.0),bChannelFloat)



        val bFinalMat = Mat()
        // Conversion to 8-bit rounds and saturates to 0..255. Merging needs V at the same depth as
        // the untouched H and S channels.
        bChannelFloat.convertTo(bFinalMat, CvType.CV_8UC1)
        matChannels[2] = bFinalMat

        // --- 6. Reemplazar el canal V modificado en la imagen HSV ---
        val modifiedChannels = i4.k_2.r(matChannels)
        Core.merge(modifiedChannels, image )

        Imgproc.cvtColor(image, originalMat, Imgproc.COLOR_HSV2BGR)

        // --- 7. Limpieza de memoria ---
        image.release()
        aChannelFloat.release()
        bChannelFloat.release()
        bFinalMat.release()

        for (m in modifiedChannels) m.release()


        Mat()
        val inputImage = originalMat
        val filtersList = gabor

        // 1. Valores iniciales seguros
        if (inputImage.empty()) {
            throw IllegalArgumentException("Input image is empty")
        }
        if (filtersList.isEmpty()) {
            throw IllegalArgumentException("Filters list is empty")
        }

        // 2. Crear "lienzo" negro (acumulador)
        val accum = Mat.zeros(inputImage.size(), inputImage.type())

        // 3. Iterar y superponer
        for (filter in filtersList) {
            val tempResult = Mat()

            // Filter2D acepta el propio filtro (Mat) como kernel
            Imgproc.filter2D(inputImage, tempResult, -1, filter)

            // Superponer lo "útil" (lo brillante) en el acumulador
            // Nos quedamos con el máximo valor píxel a píxel.
            Core.max(accum, tempResult, accum)

            // Liberar memoria intermedia
            tempResult.release()
        }


        //clean noise
        adjustContrast(accum)
        Imgproc.medianBlur(accum,accum,9)

        Imgproc.GaussianBlur( accum, accum, Size( 3.0, 3.0 ), 3.0)
        adjustContrast(accum)
        applyGamma(
            accum,
            2.5
        )

        Imgproc.medianBlur(accum,accum,9)

        Imgproc.GaussianBlur( originalMat, originalMat, Size( 3.0, 3.0 ), 15.0)
        Imgproc.GaussianBlur(originalMat, originalMat, Size(3.0, 3.0), 3.0)
        applyGamma(
            originalMat,
            2.5
        )
         // medianBlur with an aperture above 5 accepts only 8-bit images, so originalMat must
         // still be CV_8U here.
         Imgproc.medianBlur(originalMat,originalMat,31)

        // Both inputs come from the same frame, so size and type match as addWeighted requires.
        // The result is an even mix of the filter response and the smoothed image.
        Core.addWeighted(originalMat,0.5,accum,0.5,0.0,accum)


        Imgproc.GaussianBlur( accum, accum, Size( 3.0, 3.0 ), 3.0)
        Imgproc.GaussianBlur( accum, accum, Size( 5.0, 5.0 ), 5.0)

        // adaptiveThreshold and Canny need a single-channel 8-bit input.
        Imgproc.cvtColor(accum,accum,Imgproc.COLOR_RGB2GRAY)
        // 3. Binarizar (Umbralizar)
        val binary = Mat()

        try {
            // blockSize must be odd and greater than 1. With C = 0, a pixel turns white when it is
            // above the mean of its 17×17 neighbourhood.
            Imgproc.adaptiveThreshold(accum, binary, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C , Imgproc.THRESH_BINARY, 17, 0.0)
        }catch (e: CvException){

            binary.release()
            accum.release()
            inputImage.release()
        }



        // binary is already computed at this point, so this gamma only changes the Canny input.
        applyGamma(
            accum,

            1.5
        )

        // 4. Detectar bordes (Canny)
        val h_edges = Mat()

       try {
           // With a low threshold of 0, hysteresis keeps every weak edge pixel that connects to
           // one whose gradient exceeds 150.
           Imgproc.Canny(accum, h_edges, 0.0, 150.0)

           Imgproc.dilate(
               h_edges,
               h_edges,
               Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(1.0, 1.0)), Point(-1.0, -1.0), 2
           )
       }catch (e: CvException){
           h_edges.release()
           binary.release()
           accum.release()
           inputImage.release()
       }






        Imgproc.threshold(h_edges, h_edges, 150.0, 255.0, Imgproc.THRESH_BINARY)
        try {
            // An edge pixel alone becomes 204, a threshold pixel alone 51, and a pixel in both
            // 255. Both inputs are CV_8UC1.
            Core.addWeighted(h_edges,0.8,binary,0.2,0.0,h_edges)
        } catch (e: CvException){
            h_edges.release()
            binary.release()
            accum.release()
            inputImage.release()

        }



        binary.release()
        accum.release()
        inputImage.release()

        val smallClean: Mat = h_edges

        // If no candidate passes the filters, this mask stays black, and the final search yields
        // area 0 and a null contour.
        var grayForFindContours = Mat.zeros(smallClean.size(), CvType.CV_8UC1)

        val contours = ArrayList<MatOfPoint>()
        val gray = Mat()

        // Si el tipo no es válido o falla la búsqueda, se pasa directamente al enmascarado final
        run contourSearch@{
            try {
                if (smallClean.type() == CvType.CV_8UC3) {
                    Imgproc.cvtColor(smallClean, gray, Imgproc.COLOR_RGB2GRAY)
                } else if (smallClean.type() == CvType.CV_8UC1) {
                    smallClean.copyTo(gray)
                } else {
                    return@contourSearch
                }
                Imgproc.findContours(
                    gray,
                    contours,
                    Mat(),
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } catch (e: CvException) {
                gray.release()
                for (c in contours) c.release()
                return@contourSearch
            } finally {
                gray.release()
            }

            val candidates = ArrayList<MatOfPoint>()


            for (cnt in contours) {
                try {

                    // approxPolyDP needs floating-point points. An epsilon of 3 px removes jitter
                    // without collapsing corners.
                    val approx = MatOfPoint2f(*cnt.toArray())
                    val approx2 = MatOfPoint2f()

                    Imgproc.approxPolyDP(approx, approx2, 3.0, true)

                    val approx3 = MatOfPoint(*approx2.toArray())
                    approx.release()
                    approx2.release()

                    val area = Imgproc.contourArea(approx3)

                    val vertices = approx3.toArray()
                    val isVertexSizeOk = vertices.size >=4 && vertices.size< 81

                    // Areas are in pixels of the processed frame. The polygon must also have
                    // between 4 and 80 vertices.
                    if (area <3000.0||area >100000||!isVertexSizeOk) {
                        approx3.release()
                        continue
                    }



                    // ===================================================================
                    // Criterio: Forma Rectangular (aspect ratio y extent)
                    // ===================================================================
                    val rect = Imgproc.minAreaRect(MatOfPoint2f(*approx3.toArray()))
                    val w = rect.size.width
                    val h = rect.size.height
                    // A polygon area of at least 3000 keeps w and h non-zero. The range 0.5..2.0
                    // accepts both orientations, so 100×300 (0.33) is rejected.
                    val aspectRatio = w / h



                    if ((aspectRatio < 0.5 || aspectRatio > 2.0)) {
                        approx3.release()
                        continue
                    }

                    // Extent is the fill ratio of the rotated box. For example, 4000 px² inside a
                    // 100×80 box gives 0.5, which passes.
                    val extent = area / (w * h)
                    if (!(extent > 0.4)) {
                        approx3.release()
                        continue
                    }

                    // Candidates are released at the end of this block.
                    candidates.add(approx3) // ¡IMPORTANTE! No liberar 'approx3' aquí

                }catch (e: Exception){

                }

            }

            try{
                if (candidates.isNotEmpty()) {
                    val largest = candidates.maxBy { Imgproc.contourArea(it) }

                    val largest2 = largest

                    if (!largest2.empty()) {


                        // Simplificar el contorno
                        var approx = MatOfPoint2f(*largest2.toArray())
                        val approx2 = MatOfPoint2f()
                        var epsilon = 3.0
                        var attempts = 0
                        // Epsilon grows from 3 by 1 per pass, at most 10 passes, until the contour
                        // has 50 or fewer vertices. A contour that starts with 50 or fewer points
                        // never enters the loop, which leaves approx2 empty.
                        while (approx.toArray().size > 50 && attempts < 10) {

                            Imgproc.approxPolyDP(approx, approx2, epsilon, true)
                            if (approx2.toArray().size > 50 && approx2.toArray().size > 4) {
                                approx.release()
                                approx = MatOfPoint2f(*approx2.toArray())
                                epsilon += 1.0
                                attempts++
                                continue
                            } else {

                                break
                            }
                        }

                        // If the simplified result is empty or outside 4..50 vertices, the
                        // unsimplified largest contour is drawn instead.
                        val finalMat = if (!approx2.empty()) {
                            val vertices = approx2.toArray().size
                            if (vertices < 4 || vertices > 50) {

                                MatOfPoint(*largest2.toArray())
                            } else {

                                MatOfPoint(*approx2.toArray())
                            }
                        } else {

                            MatOfPoint(*largest2.toArray())
                        }

                        val bigContours = ArrayList<MatOfPoint>()
                        bigContours.add(finalMat)

                        // A thickness of -1 fills the interior, turning the outline into a solid
                        // mask.
                        Imgproc.drawContours(grayForFindContours, bigContours, -1, Scalar(255.0), -1)
                        approx.release()
                        approx2.release()
                        finalMat.release()
                        largest2.release()

                        // 7. Limpieza final
                        val kernelClose =
                            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
                        // Closing fills small gaps inside the mask, then opening removes thin
                        // spurs, both with the same 5×5 kernel.
                        Imgproc.morphologyEx(grayForFindContours, grayForFindContours, Imgproc.MORPH_CLOSE, kernelClose)
                        Imgproc.morphologyEx(grayForFindContours, grayForFindContours, Imgproc.MORPH_OPEN, kernelClose)
                        kernelClose.release()
                        // 8. Suavizado final
                        Imgproc.GaussianBlur(grayForFindContours, grayForFindContours, Size(3.0, 3.0), 0.0)
                    }
                }

            }catch (e: Exception){

            }



            for (c in contours) c.release()
            for (c in candidates) c.release()
        }

        try{
            // On any exception the mask is kept as it was before the call.
            grayForFindContours = maskLargestContour(grayForFindContours)

        }catch (e: Exception){

        }




        val finalContoursList = ArrayList<MatOfPoint>()
        try {
            Imgproc.findContours(
                grayForFindContours,
                finalContoursList,
                Mat(),
                Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE
            )
        } catch (e: CvException) {
            // Si aquí pasa algo, limpiaremos y devolveremos vacío
            grayForFindContours.release()
            for (c in finalContoursList) c.release()
            return DetectionResult(Mat(), 0.0, null)
        }



        val finalContour: MatOfPoint?
        val finalArea: Double

        if (finalContoursList.isNotEmpty()) {
            // Only this contour is left unreleased and is returned, so the caller takes ownership
            // of it.
            finalContour = finalContoursList.maxBy { Imgproc.contourArea(it) }
            finalArea = Imgproc.contourArea(finalContour)
        } else {
            finalContour = null
            finalArea = 0.0
        }

        grayForFindContours.release()

        // This comparison is by reference, so only the returned object is skipped.
        for (c in finalContoursList) {
            if (c != finalContour) {
                c.release()
            }
        }


        return DetectionResult(Mat(), finalArea, finalContour)



    }


    fun analyzeCorners(corners: Array<Point>, frame: Mat): ContourAnalysis {

        require(corners.size == 4) { "Expected 4 corners" }

        // Dividing by scaleFactor maps, for example, (800, 400) to (200, 100). The centroid is in
        // this reduced space, while the bounding box below uses the full-size corners.
        val upscaledCorners = corners.map { point ->
            Point(point.x / scaleFactor, point.y / scaleFactor)
        }.toTypedArray()

        // === Centroide (intersección de diagonales) ===

        // Diagonales: P0-P2 y P1-P3 (para cualquier cuadrilátero)
        val p1 = upscaledCorners[0] // P0
        val p2 = upscaledCorners[2] // P2
        val p3 = upscaledCorners[1] // P1
        val p4 = upscaledCorners[3] // P3

        // Cálculo de la intersección de dos líneas
        val d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x)

        val centroid = if (abs(d) < 1e-10) {
            // Las diagonales son paralelas o coincidentes (no debería pasar en un cuadrilátero convexo)
            // Usamos el centroide aritmético como fallback
            Point(
                upscaledCorners.sumOf { it.x } / 4.0,
                upscaledCorners.sumOf { it.y } / 4.0
            )
        } else {
            // This is the standard line-line intersection. For the square (0,0), (4,0), (4,4),
            // (0,4): d = 32, det1 = 0, det2 = 16, giving (2, 2).
            val det1 = p1.x * p2.y - p1.y * p2.x
            val det2 = p3.x * p4.y - p4.x * p3.y
            Point(
                ((p3.x - p4.x) * det1 - (p1.x - p2.x) * det2) / d,
                ((p3.y - p4.y) * det1 - (p1.y - p2.y) * det2) / d
            )
        }

        // === 1. Obtener un Bounding Box para el Muestreo ===

        // Inicializar valores
        var minX = corners[0].x
        var maxX = corners[0].x
        var minY = corners[0].y
        var maxY = corners[0].y

        // Encontrar el bounding box (caja envolvente) que contiene los 4 corners
        for (corner in corners) {
            minX = min(minX, corner.x)
            maxX = max(maxX, corner.x)
            minY = min(minY, corner.y)
            maxY = max(maxY, corner.y)
        }

        // === 2. Definir un Rectángulo Central más Pequeño (para evitar ruido en los bordes) ===

        val sizeRatio = 0.6 // el rectángulo central ocupa el 60% del bounding box
        val innerWidth = (maxX - minX) * sizeRatio
        val innerHeight = (maxY - minY) * sizeRatio

        // Example: for x from 100 to 300, the inner width is 120 and x = 200 − 60 = 140.
        val innerRectX = ((minX + maxX) / 2 - innerWidth / 2).toInt()
        val innerRectY = ((minY + maxY) / 2 - innerHeight / 2).toInt()
        val innerRectWidth = innerWidth.toInt()
        val innerRectHeight = innerHeight.toInt()

        // === 3. Calcular el color promedio ===

        // Asegura que el rectángulo interior tenga un tamaño válido
        val safeInnerRectWidth = max(1, innerRectWidth)
        val safeInnerRectHeight = max(1, innerRectHeight)

        val innerRect = Rect(innerRectX, innerRectY, safeInnerRectWidth, safeInnerRectHeight)

        val meanColor = if (safeInnerRectWidth > 0 && safeInnerRectHeight > 0) {

            val frameCols = frame.cols()
            val frameRows = frame.rows()

            // Coordenadas X e Y (ajustadas a los límites del frame)
            val startX = innerRect.x.coerceIn(0, frameCols - 1)
            val startY = innerRect.y.coerceIn(0, frameRows - 1)

            // Anchos y Altos (ajustados a los límites restantes)
            val finalWidth = innerRect.width.coerceIn(0, frameCols - startX)
            val finalHeight = innerRect.height.coerceIn(0, frameRows - startY)

            if (finalWidth > 0 && finalHeight > 0) {
                val adjustedRect = Rect(startX, startY, finalWidth, finalHeight)
                val roi = Mat(frame, adjustedRect)

                // Calcular la media y liberar la ROI
                val mean = Core.mean(roi)
                roi.release()

                // Only channel 0 is returned, in the 0..255 range for 8-bit frames.
                mean.`val`[0] // Primer canal
            } else {
                -1.0 // Rectángulo inválido después de ajustar
            }
        } else {
            -1.0 // Rectángulo interior nulo o inválido desde el inicio
        }

        // This scales the rect down to the same space as the centroid, truncating. For example, x
        // = 140 becomes 35.
        innerRect.x  = (innerRect.x / scaleFactor).toInt()
        innerRect.y  = (innerRect.y / scaleFactor).toInt()
        innerRect.width  = (innerRect.width / scaleFactor).toInt()
        innerRect.height  = (innerRect.height / scaleFactor).toInt()


        return ContourAnalysis(centroid, meanColor, innerRect)
    }


}
