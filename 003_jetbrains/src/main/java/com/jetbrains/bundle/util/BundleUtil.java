package com.jetbrains.bundle.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class BundleUtil {
  private static final String EXODUS_LOG_FILE_EXTENSION = ".xd";
  /**
   * How long the native random generator may take to give a seed before it counts as short of
   * entropy.
   */
  private static final long ENTROPY_CHECK_TIMEOUT_MS = 10000;
  private static final int ENTROPY_CHECK_SEED_BYTES = 32;

  /**
   * A Xodus database is a folder holding its log files, named like 00000000000.xd.
   */
  public static boolean isExodusDatabase(@NotNull Path location) {
    if (!Files.isDirectory(location)) {
      return false;
    }
    try (DirectoryStream<Path> files = Files.newDirectoryStream(location, "*" + EXODUS_LOG_FILE_EXTENSION)) {
      for (Path file : files) {
        if (Files.isRegularFile(file)) {
          return true;
        }
      }
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Asks the JVM's seed source (the native generator unless -Djava.security.egd says otherwise) for
   * a seed. False when it does not answer in time: then the product would hang at its first use of
   * SecureRandom.
   */
  public static boolean checkEntropy() {
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(@NotNull Runnable runnable) {
        Thread thread = new Thread(runnable, "Entropy check");
        // A generator that never answers must not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
      }
    });
    try {
      Future<byte[]> seed = executor.submit(() -> new SecureRandom().generateSeed(ENTROPY_CHECK_SEED_BYTES));
      seed.get(ENTROPY_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      return true;
    } catch (TimeoutException | ExecutionException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } finally {
      executor.shutdownNow();
    }
  }
}
