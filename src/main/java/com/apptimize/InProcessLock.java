/*
 * Reentrant: a thread may lock again while holding it and must unlock as many times; unlocking
 * from a thread that does not hold it throws.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held within this process only.
 */
final class InProcessLock implements StorageLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }
}
