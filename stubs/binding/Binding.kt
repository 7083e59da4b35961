// Stand-in for a UI library's binding context (the resolver of its expressions) and its attach-state listener.
package binding

import adaptive.AdaptiveMaxLines
import android.view.View
import expression.ValueResolver

class BindingContext(val resolver: ValueResolver)

/** Kind 5, the only one made, follows an adaptive max lines controller's view onto and off the window. */
class AttachStateListener(val kind: Int, private val adaptive: AdaptiveMaxLines) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = adaptive.attach()

    override fun onViewDetachedFromWindow(v: View) = adaptive.detach()
}
