// Stand-in for a UI library's insets listener: it pads the view by the window insets of the given types (a WindowInsetsCompat.Type mask).
package insets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class ToastInsetsListener(private val types: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val i = insets.getInsets(types)
        v.setPadding(i.left, i.top, i.right, i.bottom)
        return insets
    }
}
