package com.jetbrains.launcher.util.process;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads process output in parts: a part ends at a line break (which is dropped, "\r\n" as well
 * as "\n") or where no more text is available without blocking, so a prompt without a line break
 * is still passed on.
 */
public class ProcessOutputReader implements Closeable {
  @NotNull
  private final Reader myReader;
  private boolean myLineStart = true;
  private boolean myPendingCR = false;

  public ProcessOutputReader(@NotNull Reader reader) {
    myReader = reader;
  }

  /**
   * Blocks until some text is available; null at end of stream.
   */
  @Nullable
  public ProcessOutputPart readNextPart() throws IOException {
    StringBuilder text = new StringBuilder();
    while (true) {
      // Blocks only for the first character of a part.
      if (text.length() > 0 && !myReader.ready()) {
        return createPart(text, false);
      }
      int ch = myReader.read();
      if (ch == -1) {
        if (myPendingCR) {
          myPendingCR = false;
          text.append('\r');
        }
        return text.length() > 0 ? createPart(text, false) : null;
      }
      if (myPendingCR) {
        myPendingCR = false;
        if (ch != '\n') text.append('\r');
      }
      if (ch == '\n') {
        return createPart(text, true);
      }
      if (ch == '\r') {
        myPendingCR = true;
        continue;
      }
      text.append((char) ch);
    }
  }

  @NotNull
  private ProcessOutputPart createPart(@NotNull StringBuilder text, boolean lineEnd) {
    ProcessOutputPart part = new ProcessOutputPart(text.toString(), myLineStart, lineEnd);
    myLineStart = lineEnd;
    return part;
  }

  @Override
  public void close() throws IOException {
    myReader.close();
  }
}
