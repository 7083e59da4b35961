// Stand-in for a library's list helper.
package listutil

object ListUtils {
    @JvmStatic
    fun toIntArray(list: List<Int>): IntArray = list.toIntArray()
}
