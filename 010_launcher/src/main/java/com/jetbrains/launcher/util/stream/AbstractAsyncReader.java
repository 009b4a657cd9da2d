package com.jetbrains.launcher.util.stream;

import com.jetbrains.launcher.JLThread;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a stream on a thread of its own until the stream ends, doRead returns false, or the reader
 * is cancelled. cancel stops at once (closing the stream to unblock a pending read);
 * prepareToFinish lets the thread read what is left up to the end of the stream, but waitFor then
 * waits for that at most FINISH_TIMEOUT_MS (a stream that a grandchild process keeps open would
 * otherwise never end) and cancels the reader afterwards.
 */
public abstract class AbstractAsyncReader<R extends Closeable> {
  @NotNull
  private final InputStream mySource;
  @NotNull
  private final Thread myThread;
  private volatile boolean myCancelled = false;
  private volatile long myFinishDeadline = 0;
  private static final long FINISH_TIMEOUT_MS = 1000;

  protected AbstractAsyncReader(@NotNull String threadName, @NotNull InputStream source) {
    mySource = source;
    myThread = new JLThread(new Runnable() {
      @Override
      public void run() {
        readAll();
      }
    }, threadName);
    myThread.setDaemon(true);
  }

  private void readAll() {
    R reader = createReader(mySource);
    try {
      while (!myCancelled && doRead(reader)) {
        // keep reading
      }
    }
    catch (IOException e) {
      // The stream was closed by cancel or broke with the process: reading simply ends.
    }
    finally {
      try {
        reader.close();
      }
      catch (IOException ignore) {
      }
    }
  }

  public void start() {
    myThread.start();
  }

  public void cancel() {
    myCancelled = true;
    try {
      mySource.close();
    }
    catch (IOException ignore) {
    }
  }

  /**
   * The source is expected to end soon (its process has ended): waitFor gives the thread a short
   * time to read the rest and cancels it after that.
   */
  public void prepareToFinish() {
    myFinishDeadline = System.currentTimeMillis() + FINISH_TIMEOUT_MS;
  }

  /**
   * Waits until the reading thread ends (briefly only, once cancelled); an interrupt stops
   * waiting.
   */
  public void waitFor() {
    try {
      long deadline = myFinishDeadline;
      if (deadline != 0) {
        myThread.join(Math.max(1, deadline - System.currentTimeMillis()));
        if (myThread.isAlive()) {
          cancel();
        }
      }
      if (myCancelled) {
        // A read blocked in native code may not return on close; the thread is a daemon and is
        // left behind rather than waited for without end.
        myThread.join(FINISH_TIMEOUT_MS);
      }
      else {
        myThread.join();
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @NotNull
  protected abstract R createReader(@NotNull InputStream source);

  /**
   * Reads and handles the next piece; false at the end of the stream.
   */
  protected abstract boolean doRead(@NotNull R reader) throws IOException;
}
