/*
 * Subclasses see only whole lines: each stream's parts build up in that stream's buffer until a
 * part flagged as a line end arrives. The joined text then goes to outputLine or errorLine as a
 * single part flagged as both line start and line end. Text after the last line end stays buffered
 * until another line-end part comes.
 */
package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;

/**
 * Joins output parts into whole lines, one buffer per stream, and hands each finished line on.
 */
public abstract class ProcessOutputLineListener implements ProcessOutputListener {
  private final StringBuilder myOutputLine = new StringBuilder();
  private final StringBuilder myErrorLine = new StringBuilder();

  @Override
  public final void output(@NotNull ProcessOutputPart outputPart) {
    // Each stream has its own lock, so appends to one buffer never interleave. The subclass
    // callback runs while that lock is held.
    synchronized (myOutputLine) {
      myOutputLine.append(outputPart.getText());
      if (outputPart.isLineEnd()) {
        String line = myOutputLine.toString();
        myOutputLine.setLength(0);
        outputLine(new ProcessOutputPart(line, true, true));
      }
    }
  }

  @Override
  public final void error(@NotNull ProcessOutputPart outputPart) {
    synchronized (myErrorLine) {
      myErrorLine.append(outputPart.getText());
      if (outputPart.isLineEnd()) {
        String line = myErrorLine.toString();
        myErrorLine.setLength(0);
        errorLine(new ProcessOutputPart(line, true, true));
      }
    }
  }

  protected abstract void outputLine(@NotNull ProcessOutputPart line);

  protected abstract void errorLine(@NotNull ProcessOutputPart line);
}
