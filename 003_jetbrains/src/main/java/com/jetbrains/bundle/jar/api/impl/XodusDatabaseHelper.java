package com.jetbrains.bundle.jar.api.impl;

import com.jetbrains.bundle.jar.api.DatabaseHelper;
import com.jetbrains.bundle.util.BundleUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class XodusDatabaseHelper implements DatabaseHelper {
    @Override
    public boolean containsDatabase(@NotNull Path location) {
        return BundleUtil.isExodusDatabase(location);
    }

    @Override
    public boolean isDatabaseLocked(@NotNull Path dbLocation) {
        // No lock file means unlocked. If the file exists, it counts as locked when its lock is
        // held elsewhere.
        Path lockFilePath = dbLocation.resolve("xd.lck");
        if (Files.isRegularFile(lockFilePath)) {
            try (final RandomAccessFile raFile = new RandomAccessFile(lockFilePath.toFile(), "rw")) {
                return isXdLckFileLocked(raFile);
            } catch (IOException e) {
                // A lock file that cannot be opened read-write is reported as locked.
                return true;
            }
        }

        return false;
    }

    private boolean isXdLckFileLocked(final RandomAccessFile xdFile) throws IOException {
        FileLock lock = null;
        try {
            // tryLock returns null when another process holds the lock, while an overlapping lock
            // in this JVM throws. Both count as locked, and a lock obtained here is released at
            // once.
            lock = xdFile.getChannel().tryLock();
            return lock == null;
        } catch (IOException|OverlappingFileLockException e) {
            return true;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
}
