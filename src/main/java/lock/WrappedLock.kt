/*
 * Adapts a java.util.concurrent Lock to LockStrategy, by default a new ReentrantLock. The class is
 * open so subclasses such as CancellableLock can override how the lock is acquired.
 */
package lock

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class WrappedLock(
    val lock: Lock = ReentrantLock()
) : LockStrategy {

    override fun lock() {
        lock.lock()
    }

    override fun unlock() {
        lock.unlock()
    }

}
