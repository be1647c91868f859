/*
 * Declares the factory operations for lazy values, memo maps and memoized or caching functions.
 * Implementations decide how each one locks and caches.
 */
package lock

interface MemoFactory {
    /**
     * The initializer may yield null, but defaultValue must be non-null.
     */
    fun <T : Any> createLazy(initializer: () -> T?, defaultValue: T): LazyValue<T>

    fun <P : Any, R : Any> createConcurrentMap(): ConcurrentMemo<P, R>

    fun <P : Any, R : Any> createSynchronizedMap(): SynchronizedMemo<P, R>

    fun <T : Any> createSafeLazy(initializer: () -> T?): LazyValue<T>

    fun <T : Any> getOrCompute(fn: () -> T?): T?

    fun <P : Any, R : Any> createMemoizedFunction(mappingFunction: (P) -> R): MemoizedFunction<P, R>

    fun <P : Any, R : Any> createCacheFunction(mappingFunction: (P) -> R?): PredicateFunction<P, R>

    fun <T : Any> createUnsafeLazy(initializer: () -> T?): DeferredValue<T>

    /**
     * The fallback takes a Boolean, and fnAfterInit takes a nullable T.
     */
    fun <T : Any> createLazyWithFallback(
        initializer: () -> T?,
        fallback: (Boolean) -> T?,
        fnAfterInit: (T?) -> Unit
    ): LazyValue<T>
}
