/*
 * Drains one process stream on its own thread, decoding it as UTF-8 lines, echoing each to
 * System.out behind a prefix and appending it to a buffer. The owner starts it, later calls
 * setInterruptFlag, joins it, then reads getOutputString and isFailed.
 */
package com.jetbrains.service.util.cmd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogStreamThread extends Thread {
  private final InputStream myInput;
  /**
   * Null turns off echoing to System.out; lines are still collected when myCollectOutput is set.
   */
  private final String myLogPrefix;
  private final AtomicBoolean myFailed = new AtomicBoolean(false);
  private final AtomicBoolean myInterruptFlag = new AtomicBoolean(false);
  private volatile StringBuilder myOutputString = new StringBuilder();
  private final Logger LOG = LoggerFactory.getLogger(getClass());


  private final boolean myCollectOutput;

  public LogStreamThread(InputStream input, String logPrefix, boolean collectOutput) {
    this.myInput = input;
    myLogPrefix = logPrefix;
    myCollectOutput = collectOutput;

  }

  @Override
  public void run() {
    try {
      // The interrupt flag is shared with this wrapping stream, so setInterruptFlag from another
      // thread reaches the stream being read.
      final InputStream in = new InterruptableInputStream(myInput, myInterruptFlag);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));

      for (String line; (line = br.readLine()) != null; ) {
        if (myLogPrefix != null) {
          System.out.println(myLogPrefix + line);
        }

        if (!myCollectOutput) {
          continue;
        }
        // Separators go only between lines: "a" then "b" gives "a", a line separator, then "b",
        // with none at the end.
        if (myOutputString.length() != 0) {
          myOutputString.append(System.lineSeparator());
        }
        myOutputString.append(line);
      }
    } catch (InterruptedIOException e) {
      // reading was stopped through the interrupt flag
    } catch (Throwable e) {
      // Any other error marks the reader failed, which CmdUtil turns into a StatusException; the
      // stream is closed in finally either way.
      LOG.error("Error in reading stream", e);
      myFailed.set(true);
    } finally {
      closeNoThrow();
    }
  }

  public void setInterruptFlag() {
    myInterruptFlag.set(true);
  }

  private void closeNoThrow() {
    try {
      myInput.close();
    } catch (Throwable e) {
      //ignore;
    }
  }

  public String getOutputString() {
    return myOutputString.toString();
  }

  public boolean isFailed() {
    return myFailed.get();
  }

  public boolean isInterruptFlagSet(){
    return myInterruptFlag.get();
  }
}
