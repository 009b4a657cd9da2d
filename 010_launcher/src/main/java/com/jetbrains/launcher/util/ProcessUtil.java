/*
 * Process helpers for the launcher: a liveness check, killing a process by PID through an OS
 * command, finding and caching the current JVM's PID, and running external commands. The PID is
 * looked up once through three fallbacks in a fixed order and kept in a static field.
 * runSimpleCommand ignores all output and only waits for the exit code, while registering a
 * Destroyer step that can destroy the child. runCommand instead collects stdout and stderr lines
 * through a ProcessHandler listener, with an optional timeout, and returns them in an
 * ExecutionResult.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessOutputLineListener;
import com.jetbrains.launcher.util.process.ProcessOutputPart;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sun.management.VMManagement;

public class ProcessUtil {
  /**
   * Null until getCurrentPid first succeeds; a failed lookup leaves it null, so the next call
   * retries all three fallbacks.
   */
  @Static @Nullable
  private static Integer ourPid;

  /**
   * exitValue throws IllegalThreadStateException while the process is still running, so that
   * exception means alive; a returned value means it has exited.
   */
  public static boolean isAlive(@NotNull Process process) {
    try {
      process.exitValue();
      return false;
    } catch (IllegalThreadStateException e) {
      return true;
    }
  }

  /**
   * On Windows, taskkill's /t also ends the process's child processes and /f forces termination;
   * elsewhere kill -9 sends SIGKILL. The result is the kill command's own exit code.
   */
  public static int kill(int pid) throws IOException {
    if (SystemInfo.isWindows) {
      return runSimpleCommand("taskkill", "/pid", String.valueOf(pid), "/t", "/f");
    }
    return runSimpleCommand("kill", "-9", String.valueOf(pid));
  }

  /**
   * Does not throw: on failure it returns text such as "Unknown (java.io.IOException: ...)", built
   * from the exception's toString.
   */
  @NotNull
  public static String getCurrentPidDescription() {
    String pid;
    try {
      pid = String.valueOf(getCurrentPid());
    } catch (IOException e) {
      String unknown = "Unknown (" + e + ")";
      return unknown;
    }
    return pid;
  }

  public static int getCurrentPid() throws IOException {
    if (ourPid == null) {
      ourPid = doGetCurrentPid();
    }
    return ourPid;
  }

  // Tries the launcher property, then the JVM name, then the MX bean internals.
  private static int doGetCurrentPid() throws IOException {
    try {
      return getCurrentPidFromSystemProperty();
    } catch (Exception e1) {
      try {
        return getCurrentPidFromJVMName();
      } catch (Exception e2) {
        try {
          return getCurrentPidFromMXBeanByReflection();
        } catch (Exception e3) {
          throw new IOException("Failed to determine current process ID: " + e1 + "; " + e2 + "; " + e3 + ".");
        }
      }
    }
  }

  /**
   * If the property is not set, getProperty returns null and parseInt throws
   * NumberFormatException, so a missing value ends in the same exception as a malformed one.
   */
  private static int getCurrentPidFromSystemProperty() throws Exception {
    String pidPropertyName = "sun.java.launcher.pid";
    String pidPropertyValue = System.getProperty(pidPropertyName);
    try {
      return Integer.parseInt(pidPropertyValue);
    } catch (NumberFormatException e) {
      throw new Exception("Failed to parse \"" + pidPropertyName + "\" property value: " + pidPropertyValue);
    }
  }

  /**
   * For a name such as "12345@host", the text before the first '@' is trimmed and parsed, giving
   * 12345; a name without '@' or with a non-numeric prefix falls through to the exception.
   */
  private static int getCurrentPidFromJVMName() throws Exception {
    String jvmName = ManagementFactory.getRuntimeMXBean().getName();
    if (jvmName != null) {
      int separatorPos = jvmName.indexOf('@');
      if (separatorPos != -1) {
        try {
          return Integer.parseInt(jvmName.substring(0, separatorPos).trim());
        } catch (NumberFormatException ignore) {
        }
      }
    }
    throw new Exception("Failed to parse JVM name: " + jvmName);
  }

  /**
   * Reads the private "jvm" field of the runtime bean's implementation class and invokes its
   * getProcessId method; any reflection failure is wrapped with the original as its cause.
   */
  private static int getCurrentPidFromMXBeanByReflection() throws Exception {
    try {
      RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
      Field jvmField = mxBean.getClass().getDeclaredField("jvm");
      jvmField.setAccessible(true);
      VMManagement vmManagement = (VMManagement) jvmField.get(mxBean);
      Method getPidMethod = vmManagement.getClass().getDeclaredMethod("getProcessId");
      getPidMethod.setAccessible(true);
      return (Integer) getPidMethod.invoke(vmManagement);
    } catch (Exception e) {
      throw new Exception("Failed to get PID from MX bean: " + e, e);
    }
  }

  public static int runSimpleCommand(@NotNull String... command) throws IOException {
    final Process process = new ProcessBuilder(command).start();
    // All three pipes are closed at once, so nothing is fed to the command or read from it; only
    // the exit code is used.
    FileUtil.close(process.getOutputStream());
    FileUtil.close(process.getErrorStream());
    FileUtil.close(process.getInputStream());
    // While waitFor blocks, the Destroyer holds a step that destroys the child; the finally block
    // removes that step whether waiting returns or is interrupted.
    DestroyerStep destroyerStep = Destroyer.get().addStep(new Runnable() {
      public void run() {
        process.destroy();
      }
    });
    try {
      return process.waitFor();
    } catch (InterruptedException e) {
      throw new IOException(e.getMessage(), e);
    } finally {
      destroyerStep.remove();
    }
  }

  @NotNull
  public static ExecutionResult runCommand(@Nullable Integer timeoutSeconds, @NotNull String... command) throws IOException, TimeoutException {
    // Shorthand that treats any nonzero exit code as an error.
    ExecutionResult result = runCommand(true, timeoutSeconds, command);
    return result;
  }

  @NotNull
  public static ExecutionResult runCommand(boolean assertZeroExitCode, @Nullable Integer timeoutSeconds, @NotNull String... command) throws IOException, TimeoutException {
    Process process = new ProcessBuilder(command).start();
    final List<String> stdout = new ArrayList<String>();
    final List<String> stderr = new ArrayList<String>();
    // The listener appends each line to the local lists, which become the result only after the
    // handler finishes.
    ProcessHandler processHandler = ProcessHandler.builder(process).withListener(new ProcessOutputLineListener() {
      protected void outputLine(@NotNull ProcessOutputPart line) {
        stdout.add(line.getText());
      }

      protected void errorLine(@NotNull ProcessOutputPart line) {
        stderr.add(line.getText());
      }
    }).build();
    processHandler.start();
    int exitCode;
    try {
      exitCode = processHandler.waitForProcess(timeoutSeconds);
      // Because this throws, the output already collected is not returned to the caller; finish
      // still runs first.
      if (assertZeroExitCode && exitCode != 0) {
        throw new IOException("Process exited with code " + exitCode);
      }
    } catch (InterruptedException e) {
      throw new IOException(e.getMessage(), e);
    } catch (TimeoutException e) {
      // On timeout the handler is cancelled before the exception is rethrown, and finish then runs
      // in the finally block as it does for every outcome.
      processHandler.cancel();
      throw e;
    } finally {
      processHandler.finish();
    }
    ExecutionResult result = new ExecutionResult(stdout, stderr, exitCode);
    return result;
  }

  /**
   * Holds the same list instances that runCommand filled, together with the exit code.
   */
  public static class ExecutionResult {
    @NotNull
    private final List<String> myStdout;
    @NotNull
    private final List<String> myStderr;
    private final int myExitCode;

    public ExecutionResult(@NotNull List<String> stdout, @NotNull List<String> stderr, int exitCode) {
      myStdout = stdout;
      myStderr = stderr;
      myExitCode = exitCode;
    }

    @NotNull
    public List<String> getStdout() {
      return myStdout;
    }

    @NotNull
    public List<String> getStderr() {
      return myStderr;
    }

    public int getExitCode() {
      return myExitCode;
    }
  }
}
