/*
 * Defines lock and unlock as a pluggable strategy. It also builds the lock variant that matches
 * the given cancellation hooks.
 */
package lock

interface LockStrategy {
    fun lock()
    fun unlock()

    companion object {
        fun create(
            checkCancelled: Runnable?,
            interruptedExceptionHandler: ((InterruptedException) -> Unit)?
        ): WrappedLock =
            if (checkCancelled == null || interruptedExceptionHandler == null) {
                // Polling needs both hooks, so if either one is null a plain ReentrantLock-backed
                // lock is returned.
                WrappedLock()
            } else {
                CancellableLock(checkCancelled, interruptedExceptionHandler)
            }
    }
}
