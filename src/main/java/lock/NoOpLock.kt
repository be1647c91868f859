/*
 * A LockStrategy with no synchronization: both calls do nothing.
 */
package lock

object NoOpLock : LockStrategy {

    override fun lock() {}
    override fun unlock() {}

}
