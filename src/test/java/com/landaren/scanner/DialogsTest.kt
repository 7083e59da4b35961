/*
 * Drives CameraActivity in Robolectric through its camera permission answers, the back button,
 * capture hints, the rating prompt, the ad banner and the analytics log, checking dialogs, toasts,
 * started intents and stored preferences. Each test starts the activity through Scanner.start,
 * sometimes with the camera permission withheld, then feeds answers straight to
 * onRequestPermissionsResult or clicks dialog buttons. Scanner.later advances the main looper's
 * clock so delayed posts and toast timeouts run, and Scanner.idle drains the activity's background
 * looper and executors before an assertion. ShadowDialog's latest dialog and the analytics event
 * list live outside any one activity, so the test that counts events clears the list first.
 */
package com.landaren.scanner

import android.Manifest.permission.CAMERA
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Answers the camera request with a denial, as the system does after the user declines; which
     * follow-up appears depends on the rationale flag set on the package manager beforehand.
     */
    private fun refuse(activity: CameraActivity) =
        activity.onRequestPermissionsResult(activity.cameraPermissionRequestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))

    /** A page on the result screen, as a capture leaves it. */
    private fun result(activity: CameraActivity) {
        activity.showBitmap(Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888), false)
        // Gives the result screen 100 ms of main-looper time, so posts it delayed have run before
        // the test goes on.
        Scanner.later(100)
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Zero milliseconds still runs what the click posted to the main looper, so the dialog's
        // dismissal and any started intent are visible to the next assertion.
        Scanner.later(0)
    }

    @Test
    fun firstStartAsksForTheCameraWhichOpensOnceGranted() {
        // With the permission withheld, the start only requests it, and no camera device is opened
        // yet.
        val controller = Scanner.start(grantCamera = false)
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(activity.cameraPermissionRequestCode, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        assertNull(activity.cameraDevice)
        // The system's permission screen pauses the app; the answer comes before it resumes.
        shadowOf(activity.application).grantPermissions(CAMERA)
        // The grant is recorded before the pause, and the answer arrives between pause and resume,
        // as with the system's permission screen; Scanner.idle then lets the background thread
        // open the camera.
        controller.pause()
        activity.onRequestPermissionsResult(activity.cameraPermissionRequestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        controller.resume()
        Scanner.idle(activity)
        assertNotNull(activity.cameraDevice)
    }

    @Test
    fun refusedWithRationaleTellsWhyInAToastThatGoesAway() {
        val activity = Scanner.start(grantCamera = false).get()
        // With the rationale flag set, a refusal leads to a toast and no dialog, as the next
        // assertion checks.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        refuse(activity)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(R.string.camera_permission_required), Scanner.toast(activity))
        // The toast still shows at 4999 ms and is gone at 5000 ms, which pins its lifetime to five
        // seconds of main-looper time.
        Scanner.later(4999)
        assertNotNull(Scanner.toast(activity))
        Scanner.later(1)
        assertNull(Scanner.toast(activity))
        // Besides no longer counting as shown, the toast's view is detached from its parent.
        assertNull((activity.customToast.value as View?)?.parent)
    }

    @Test
    fun refusedForGoodOffersTheSettingsScreen() {
        val activity = Scanner.start(grantCamera = false).get()
        // Drops the intents started during startup, so nextStartedActivity below can only return
        // the settings intent.
        shadowOf(activity).clearNextStartedActivities()
        // Without the rationale flag, the refusal leads to a dialog offering the settings screen.
        refuse(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.camera_permission_required), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        click(dialog, BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data URI names this app's package, so the settings screen opens on this app's
        // details.
        assertEquals("package:" + activity.packageName, intent.dataString)
        // A second refusal shows a new dialog; its negative button only closes it and starts
        // nothing.
        refuse(activity)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        click(again, BUTTON_NEGATIVE)
        assertFalse(again.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backClosesTheResultThenAsksBeforeLeaving() {
        val activity = Scanner.start().get()
        // Both a capture in progress and an idle camera are covered: back closes the result screen
        // and clears isCapturing in each case.
        for (capturing in listOf(true, false)) {
            result(activity)
            activity.isCapturing = capturing
            activity.onBackPressed()
            assertEquals(View.GONE, activity.resultView.visibility)
            assertFalse(activity.isCapturing)
        }
        // No dialog yet, so those presses only closed the result screen.
        assertNull(ShadowDialog.getLatestDialog())
        // On the camera screen back asks before leaving; the lambda returns the confirmation
        // dialog each press shows.
        val exit = {
            activity.onBackPressed()
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        val cancelled = exit()
        // Cancelling the dialog, as back or an outside tap would, just closes it, and the activity
        // keeps running.
        cancelled.cancel()
        Scanner.later(0)
        assertFalse(cancelled.isShowing)
        click(exit(), BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        click(exit(), BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun captureHintFollowsTheModeButNotOverAResult() {
        val activity = Scanner.start().get()
        // In the default manual mode the hint asks for a tap; auto mode asks the user to hold
        // still.
        activity.showCaptureHint()
        assertEquals(activity.getString(R.string.hint_tap_scan), Scanner.toast(activity))
        activity.isAutoMode = true
        activity.showCaptureHint()
        assertEquals(activity.getString(R.string.hint_hold_still), Scanner.toast(activity))
        // Dismissing this toast first ensures the null check below is about the result screen and
        // not a leftover toast.
        activity.customToast.dismissToast()
        result(activity)
        activity.showCaptureHint()
        assertNull(Scanner.toast(activity))
    }

    @Test
    fun reviewIsAskedAtTheNextLaunchOnceAPageWasSaved() {
        val activity = Scanner.start().get()
        // The rating state lives in shared preferences, so it carries over to the second activity
        // built below.
        val prefs = activity.getSharedPreferences("AppRatingPrefs", Context.MODE_PRIVATE)
        // Four seconds pass on a first launch without a saved page, and no review is requested.
        Scanner.later(4000)
        assertFalse(prefs.getBoolean("rating_requested", false))
        result(activity)
        // Next stores the shown page and counts one action in the preferences.
        activity.nextButton.performClick()
        Scanner.idle(activity)
        assertEquals(1, prefs.getInt("action_count", 0))
        // A new activity stands in for the next launch; the request comes only after four seconds
        // of main-looper time, not at creation.
        val next = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertFalse(prefs.getBoolean("rating_requested", false))
        Scanner.later(4000)
        assertTrue(prefs.getBoolean("rating_requested", false))
        // A Next press on the new launch, where no page is shown, leaves the count at one.
        next.nextButton.performClick()
        assertEquals(1, prefs.getInt("action_count", 0))
    }

    @Test
    fun adsStartButNoAdLoadsSoTheBannerHides() {
        val activity = Scanner.start().get()
        // No ad loads under Robolectric, so the banner is hidden.
        assertEquals(View.GONE, activity.bannerAdView!!.visibility)
    }

    @Test
    fun userActionsReachTheAnalyticsLog() {
        // The event list persists across tests in one run, so it is cleared before the start whose
        // LAUNCH event must come first.
        val events = Firebase.analytics.events
        events.clear()
        val activity = Scanner.start().get()
        activity.autocropButton.performClick()
        Scanner.later(100)
        result(activity)
        activity.nextButton.performClick()
        Scanner.idle(activity)
        assertEquals(listOf("LAUNCH", "CROP_ENABLE", "NEXT"), events.map { it.first })
        // The third event, NEXT, carries the crop state as the string "true" after the autocrop
        // button turned cropping on.
        assertEquals("true", events[2].second!!.getString("CROP"))
    }
}
