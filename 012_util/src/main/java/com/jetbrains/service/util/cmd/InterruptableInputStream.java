package com.jetbrains.service.util.cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a stream without blocking in the underlying read, so that reading can be stopped from
 * another thread: once the flag is set, the stream reports its end. This is needed for the output
 * of a process whose children keep the pipe open after the process itself has exited.
 */
public class InterruptableInputStream extends InputStream {
  private static final long POLL_INTERVAL_MS = 10;

  private final InputStream myInput;
  private final AtomicBoolean myInterruptFlag;

  public InterruptableInputStream(InputStream input, AtomicBoolean interruptFlag) {
    myInput = input;
    myInterruptFlag = interruptFlag;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    int count = read(b, 0, 1);
    return count == -1 ? -1 : b[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    while (true) {
      if (myInterruptFlag.get()) {
        return -1;
      }
      int available = myInput.available();
      if (available > 0) {
        // Never asks for more than is available, so the read below does not block.
        return myInput.read(b, off, Math.min(len, available));
      }
      try {
        Thread.sleep(POLL_INTERVAL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Reading was interrupted");
      }
    }
  }

  @Override
  public int available() throws IOException {
    return myInput.available();
  }

  @Override
  public void close() throws IOException {
    myInput.close();
  }
}
