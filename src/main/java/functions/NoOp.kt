/*
 * Serves as a shared, stateless empty callback that returns Unit when called.
 */
package functions

/** The function that does nothing. */
object NoOp : () -> Any? {
    override fun invoke(): Any? = Unit
}
