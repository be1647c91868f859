/*
 * A zero-argument function for a value that can also report whether it is initialized.
 */
package lock

interface LazyValue<out T> : () -> T{
    fun isInitialized(): Boolean
}
