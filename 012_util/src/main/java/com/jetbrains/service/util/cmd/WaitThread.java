package com.jetbrains.service.util.cmd;

/**
 * Waits for a process to end, so that the caller can wait with a timeout by joining this thread.
 */
public class WaitThread extends Thread {
  private final Process myProcess;
  private volatile int myExitCode = -1;
  private volatile boolean myInterruptedFlag = false;

  public WaitThread(Process process) {
    myProcess = process;
    // A process that never ends must not keep the JVM alive through this thread.
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      myExitCode = myProcess.waitFor();
    } catch (InterruptedException e) {
      myInterruptedFlag = true;
    }
  }

  /**
   * The exit code of the process, or -1 while it runs or when the wait was interrupted.
   */
  public int getExitCode() {
    return myExitCode;
  }

  public boolean isInterruptedFlagSet() {
    return myInterruptedFlag;
  }
}
