/*
 * Pairs a ReentrantLock, which keeps this process's threads apart, with a FileChannel lock, which
 * keeps processes apart. lock takes the thread lock first and holds both until unlock. The thread
 * lock is needed because a second channel lock on the same file from one process throws
 * OverlappingFileLockException rather than waiting.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock on a file, held across the app's processes.
 */
final class SharedFileLock implements StorageLock {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private RandomAccessFile access;
    private FileLock fileLock;

    SharedFileLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        // Taken before the file is opened, so the access and fileLock fields are only touched by
        // the thread that holds it.
        threadLock.lock();
        try {
            access = new RandomAccessFile(file, "rw");
            // Blocks until no other process holds the file's lock.
            fileLock = access.getChannel().lock();
        } catch (IOException e) {
            // On failure the file is closed and the thread lock is released, so a failed lock
            // holds nothing and must not be followed by unlock.
            if (access != null) {
                access.close();
                access = null;
            }
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        // Must follow a successful lock on the same thread, because ReentrantLock.unlock by
        // another thread throws IllegalMonitorStateException. The finally clears both fields and
        // releases the thread lock even if release or close throws.
        try {
            fileLock.release();
            access.close();
        } finally {
            fileLock = null;
            access = null;
            threadLock.unlock();
        }
    }
}
