/*
 * Acquires the lock by polling rather than blocking, so a cancellation check runs between
 * attempts. An interrupt during a wait goes to the supplied handler instead of propagating.
 */
package lock

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CancellableLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (InterruptedException) -> Unit
) : WrappedLock(lock) {

    constructor(
        checkCancelled: Runnable,
        interruptedExceptionHandler: (InterruptedException) -> Unit
    ) : this(
        ReentrantLock(),
        checkCancelled,
        interruptedExceptionHandler
    )

    override fun lock() {
        try {
            // The loop ends only when tryLock succeeds or something throws, so checkCancelled
            // stops the wait only by throwing.
            while (!lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                checkCancelled.run()
            }
        } catch (e: InterruptedException) {
            interruptedExceptionHandler.invoke(e)
        }
    }

}
