/*
 * Lets LazyValue and DeferredValue back properties with by, invoking the value on every read.
 */
package lock

import kotlin.reflect.KProperty

operator fun <T> LazyValue<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return this()
}
operator fun <T> DeferredValue<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return this()
}
