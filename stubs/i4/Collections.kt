// Stand-in for shrunk Kotlin collection helpers (i4.j_2: last and first element; i4.k_2: the non-null elements of an array).
package i4

object j_2 {
    @JvmStatic
    fun <T> S(list: List<T>): T = list.last()

    @JvmStatic
    fun <T> M(list: List<T>): T = list.first()
}

object k_2 {
    @JvmStatic
    fun <T : Any> r(array: Array<out T?>): List<T> = array.filterNotNull()
}
