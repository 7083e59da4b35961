// Stand-in for emoji2's default config lookup as MultiTaskRunnable calls it: emoji2's own DefaultEmojiCompatConfig looks for the system's emoji font provider, and b is the stand-in loader for it.
package util

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.q_2

object FontProviderUtil {
    /** The config of a found font provider; b is its metadata loader. */
    class EmojiConfig(@JvmField val b: q_2)

    /** Null when the device lists no emoji font provider. */
    @JvmStatic
    fun createEmojiConfig(context: Context): EmojiConfig? =
        DefaultEmojiCompatConfig.create(context)?.let { EmojiConfig(q_2(context)) }
}
