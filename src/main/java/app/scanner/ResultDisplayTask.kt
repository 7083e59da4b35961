/*
 * A Runnable that carries one of two deferred actions, picked by the public constructor and stored
 * in shared untyped fields that run() casts back by the type tag. For type 0, run() switches the
 * CameraActivity into its result layout, showing delete or retake, or resets the scan when there
 * is no bitmap. It then posts a CameraActionTask onto the image view. Type 1 passes its three
 * stored values to Xb.a.
 */
package app.scanner

import android.graphics.Bitmap
import android.view.View
import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R
import io.appmetrica.analytics.impl.Xb
import io.appmetrica.analytics.locationapi.internal.LocationControllerObserver

class ResultDisplayTask : Runnable {
    // 0: show the captured bitmap in CameraActivity, 1: forward the observer to Xb
    @JvmField val type: Int
    @JvmField val extra: Boolean
    /**
     * For type 1 this slot holds the Xb instance, not a bitmap, so read it through the type tag.
     */
    @JvmField val bitmap: Any?
    @JvmField val extra2: Any?

    private constructor(
        type: Int,
        extra: Boolean,
        bitmap: Any?,
        extra2: Any?
    ) {
        this.type = type
        this.extra = extra
        this.bitmap = bitmap
        this.extra2 = extra2
    }

    /**
     * Tag 1: the Xb goes into the bitmap slot and the observer into extra2, matching the casts in
     * run().
     */
    constructor(xb: Xb, observer: LocationControllerObserver, extra: Boolean) : this(
        1,
        extra,
        xb,
        observer,
    )

    /**
     * Tag 0: note the flag comes first here, and the activity is stored in extra2.
     */
    constructor(extra: Boolean, bitmap: Bitmap?, activity: CameraActivity) : this(
        0,
        extra,
        bitmap,
        activity,
    )

    override fun run() {
        // Any nonzero tag takes this path, but only 1 can occur because the four-argument
        // constructor is private.
        if (this.type != 0) {
            Xb.a(this.bitmap as Xb, this.extra2 as LocationControllerObserver, this.extra)
            return
        }
        val bitmap = this.bitmap as Bitmap?
        val activity2 = this.extra2 as CameraActivity
        // Only when extra is set and a bitmap exists is delete shown instead of retake. A null
        // bitmap falls through to resetScan() whatever extra is.
        if (this.extra && bitmap != null) {
            // Only this branch dismisses the toast; the retake branch below leaves it showing.
            activity2.customToast.dismissToast()
            activity2.scanImageView.setImageBitmap(bitmap)
            activity2.nextButton.text = activity2.getString(R.string.rebuild_text)
            activity2.retakeButton.visibility = View.GONE
            activity2.deleteButton.visibility = View.VISIBLE
            activity2.resultView.visibility = View.VISIBLE
            activity2.panel.visibility = View.VISIBLE
            activity2.circleButton.visibility = View.GONE
            activity2.autocropButton.visibility = View.GONE
            activity2.saveButton.visibility = View.GONE
            // Runs later from the view's queue rather than inline; the code 8 here versus 7 below
            // is the only difference in the follow-up.
            activity2.scanImageView.post(
                CameraActionTask(
                    activity2,
                    8
                )
            )
        } else {
            if (bitmap == null) {
                activity2.resetScan()
                return
            }
            // Reached only with a bitmap and extra false.
            activity2.scanImageView.setImageBitmap(bitmap)
            activity2.nextButton.text = activity2.getString(R.string.rebuild_text)
            activity2.retakeButton.visibility = View.VISIBLE
            activity2.deleteButton.visibility = View.GONE
            activity2.resultView.visibility = View.VISIBLE
            activity2.panel.visibility = View.VISIBLE
            activity2.circleButton.visibility = View.GONE
            activity2.autocropButton.visibility = View.GONE
            activity2.saveButton.visibility = View.GONE
            activity2.scanImageView.post(
                CameraActionTask(
                    activity2,
                    7
                )
            )
        }
    }
}
