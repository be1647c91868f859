/*
 * A function from P to R that also offers a Boolean test on its argument.
 */
package lock

interface PredicateFunction<P, R> : (P) -> R {
    fun test(p: P): Boolean;
}
