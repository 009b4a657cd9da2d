package com.jetbrains.launcher;

import com.jetbrains.launcher.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lock on launcher.lock that a running launcher holds while its application runs; other
 * launchers (in any JVM) test it to tell whether the application is running.
 */
public class LauncherLock {
  @NotNull
  private final RandomAccessFile myFile;
  @NotNull
  private final FileLock myLock;

  private LauncherLock(@NotNull RandomAccessFile file, @NotNull FileLock lock) {
    myFile = file;
    myLock = lock;
  }

  /**
   * Null when another launcher holds the lock.
   */
  @Nullable
  public static LauncherLock tryAcquire(@NotNull File lockFile) throws IOException {
    FileUtil.mkdirs(lockFile.getParentFile());
    RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
    FileLock lock = null;
    try {
      FileChannel channel = file.getChannel();
      lock = channel.tryLock();
    }
    catch (OverlappingFileLockException e) {
      // held by this JVM
    }
    finally {
      if (lock == null) {
        FileUtil.close(file);
      }
    }
    return lock == null ? null : new LauncherLock(file, lock);
  }

  /**
   * True while some launcher holds the lock.
   */
  public static boolean isHeld(@NotNull File lockFile) throws IOException {
    if (!lockFile.isFile()) return false;
    LauncherLock lock = tryAcquire(lockFile);
    if (lock == null) return true;
    lock.release();
    return false;
  }

  public void release() {
    try {
      myLock.release();
    }
    catch (IOException ignore) {
      // closing the file below releases it as well
    }
    FileUtil.close(myFile);
  }
}
