// Stand-in for the library callback base that the emoji font loader reports failures to (onFailed) and that the text gradient's centre values extend.
package callback

abstract class InitCallback {
    open fun onFailed(throwable: Throwable) {}
}
