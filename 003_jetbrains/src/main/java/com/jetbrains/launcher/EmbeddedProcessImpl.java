/*
 * Presents a running launcher task as a process: the streams are the caller-facing pipe ends and
 * the exit code is the task's Future result. destroyTree marks the process interrupted if it is
 * still running, then runs the destroyer callback. waitFor turns cancellation, or a failure after
 * that marking, into INTERRUPTED_EXIT_CODE and rethrows any other failure unchecked.
 */
package com.jetbrains.launcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class EmbeddedProcessImpl extends EmbeddedProcess {
    /**
     * Exit code reported when the task was cancelled or failed after being destroyed
     */
    public static final int INTERRUPTED_EXIT_CODE = 4;

    @NotNull
    private final InputStream myStdout;
    @NotNull
    private final InputStream myStderr;
    @NotNull
    private final OutputStream myStdin;
    @NotNull
    private final Future<Integer> myTask;
    @NotNull
    private final Runnable myDestroyer;
    /**
     * Volatile because it is set by the destroying thread and read by the waiting thread.
     */
    private volatile boolean myInterrupted = false;

    public EmbeddedProcessImpl(@NotNull final InputStream stdout,
                               @NotNull final InputStream stderr,
                               @NotNull final OutputStream stdin,
                               @NotNull final Future<Integer> task,
                               @NotNull final Runnable destroyer) {
        myStdout = stdout;
        myStderr = stderr;
        myStdin = stdin;
        myTask = task;
        myDestroyer = destroyer;
    }

    @Override
    public InputStream getInputStream() {
        return myStdout;
    }

    @Override
    public InputStream getErrorStream() {
        return myStderr;
    }

    @Override
    public OutputStream getOutputStream() {
        return myStdin;
    }

    @Override
    public int waitFor() throws InterruptedException {
        try {
            return myTask.get();
        } catch (CancellationException ignore) {
            return INTERRUPTED_EXIT_CODE;
        } catch (ExecutionException e) {
            // For example, if destroyTree runs while main is running and main then throws, waitFor
            // returns 4 instead of throwing.
            if (myInterrupted) {
                return INTERRUPTED_EXIT_CODE;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public int exitValue() {
        // While running this throws IllegalThreadStateException; once done, waitFor returns at
        // once without blocking.
        if (!myTask.isDone()) {
            throw new IllegalThreadStateException();
        }
        try {
            return waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        // Does nothing once finished, whereas destroyTree runs the destroyer even then.
        if (!myTask.isDone()) {
            destroyTree();
        }
    }

    @Override
    public void destroyTree() {
        if (!myTask.isDone()) {
            // Set only while running, so a task that failed on its own before the call still has
            // its failure rethrown.
            this.myInterrupted = true;
        }
        myDestroyer.run();
    }
}
