package util

object ListUtils {
    /**
     * A new ArrayList with the items of list, so later changes to either do not reach the other.
     */
    @JvmStatic
    fun <T> toArrayList(list: Collection<T>): ArrayList<T> = ArrayList(list)
}
