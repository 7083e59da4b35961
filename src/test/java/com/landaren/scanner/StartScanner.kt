package com.landaren.scanner

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (README): launches CameraActivity in Robolectric with the camera permission granted, lets the
 * stand-in camera run briefly, then writes the screen to target/screen.png. -Dcamera.picture=FILE names the picture.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScanner {
    @Test
    fun run() {
        val activity = Scanner.start().get()
        Scanner.frames(activity, Integer.getInteger("frames", 8))
        val file = File("target/screen.png")
        Scanner.screenshot(activity, file)
        println("screen written to " + file.absolutePath)
    }
}
