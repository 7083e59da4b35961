// Stand-in for a library's argument checks.
package checks

object StringChecks {
    @JvmStatic
    fun requireNotEmpty(value: String): String {
        require(value.isNotEmpty()) { "String must not be empty" }
        return value
    }
}
