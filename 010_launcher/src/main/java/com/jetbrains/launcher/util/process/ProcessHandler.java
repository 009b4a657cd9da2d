/*
 * Wraps a started Process so that its stdout and stderr are read on two named Reader threads and
 * each chunk is passed, with an optional line prefix, to a ProcessOutputListener. A handler is
 * built in two steps: builder(process) and then withListener before any options, and the
 * constructor at once registers a step with the shared Destroyer. The caller then calls start to
 * begin reading, may wait with waitForProcess, and ends with one of cancel, destroy or finish.
 * Each of these first removes the Destroyer step, so that cleanup cannot run a second time later.
 */
package com.jetbrains.launcher.util.process;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;
import com.jetbrains.launcher.util.stream.AbstractAsyncReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessHandler {
    private final @NotNull Process myProcess;
    private final @Nullable Runnable myProcessDestroyer;
    private final @NotNull Reader myOutput;
    private final @NotNull Reader myError;

    private final @NotNull DestroyerStep myDestroyerStep;

    public static @NotNull ProcessHandlerPreBuilder builder(final @NotNull Process process) {
        return new ProcessHandlerPreBuilder(process);
    }

    private ProcessHandler(final @NotNull Process process, final @NotNull ProcessOutputListener outputListener,
                           final @Nullable String stdoutPrefix, final @Nullable String stderrPrefix,
                           final @Nullable Runnable processDestroyer, final boolean destroyProcessOnExit) {
        myProcess = process;
        myProcessDestroyer = processDestroyer;

        myOutput = new Reader("Process Output Reader", stdoutPrefix, process.getInputStream()) {
            @Override
            protected void log(final @NotNull ProcessOutputPart outputPart) {
                outputListener.output(outputPart);
            }
        };
        myError = new Reader("Process Error Reader", stderrPrefix, process.getErrorStream()) {
            @Override
            protected void log(final @NotNull ProcessOutputPart outputPart) {
                outputListener.error(outputPart);
            }
        };

        // When the Destroyer runs this step, the readers are stopped and the process is killed
        // only if destroyProcessOnExit is true.
        myDestroyerStep = Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                doDestroy(destroyProcessOnExit);
            }
        });

        // Closes the child's stdin right away, so the child sees end of input and nothing can be
        // written to it afterwards.
        FileUtil.close(process.getOutputStream());
    }

    public int waitForProcess(final @Nullable Integer timeoutSeconds) throws InterruptedException, TimeoutException {
        if (timeoutSeconds == null) {
            return myProcess.waitFor();
        } else {
            // Seconds become milliseconds as a long, so 5 gives 5000 and large values cannot
            // overflow int.
            new WaitFor<RuntimeException>(timeoutSeconds * 1000L) {
                @Override
                protected boolean condition() {
                    return !ProcessHandler.this.isAlive();
                }
            };

            // exitValue throws IllegalThreadStateException while the process still runs, so this
            // line depends on the wait above ending only once isAlive is false.
            return myProcess.exitValue();
        }
    }

    public boolean isAlive() {
        return ProcessUtil.isAlive(myProcess);
    }

    public void start() {
        myOutput.start();
        myError.start();
    }

    /**
     * Stops reading output but leaves the process running.
     */
    public void cancel() {
        removeDestroyerStep();
        doCancel();
    }

    /**
     * Both readers are cancelled before either is awaited, so they wind down together rather than
     * one after the other.
     */
    private void doCancel() {
        myOutput.cancel();
        myError.cancel();

        myOutput.waitFor();
        myError.waitFor();
    }

    /**
     * Always kills the process, whatever the destroyProcessOnExit setting.
     */
    public void destroy() {
        removeDestroyerStep();
        doDestroy(true);
    }

    private void doDestroy(final boolean mustDestroyProcess) {
        doCancel();
        if (mustDestroyProcess) {
            destroyProcess();
        }
    }

    /**
     * A custom destroyer replaces Process.destroy rather than adding to it.
     */
    private void destroyProcess() {
        if (myProcessDestroyer == null) {
            myProcess.destroy();
        } else {
            myProcessDestroyer.run();
        }
    }

    /**
     * Asks the readers to prepareToFinish instead of cancelling them, then blocks until both
     * reader threads are done; the process itself is not touched.
     */
    public void finish() {
        removeDestroyerStep();

        myOutput.prepareToFinish();
        myError.prepareToFinish();

        myOutput.waitFor();
        myError.waitFor();
    }

    private void removeDestroyerStep() {
        myDestroyerStep.remove();
    }

    /**
     * Each instance reads one stream and hands every part to log, which the anonymous subclasses
     * in the constructor route to the listener's output or error method.
     */
    private static abstract class Reader extends AbstractAsyncReader<ProcessOutputReader> {
        private final @Nullable String myOutputPrefix;

        public Reader(final @NotNull String threadName, final @Nullable String outputPrefix, final @NotNull InputStream source) {
            super(threadName, source);
            myOutputPrefix = outputPrefix;
        }

        @Override
        protected @NotNull ProcessOutputReader createReader(final @NotNull InputStream source) {
            try {
                return new ProcessOutputReader(new InputStreamReader(source, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 is rejected, falls back to the platform default charset.
                return new ProcessOutputReader(new InputStreamReader(source));
            }
        }

        @Override
        protected boolean doRead(final @NotNull ProcessOutputReader reader) throws IOException {
            final ProcessOutputPart outputPart = reader.readNextPart();
            if (outputPart == null) {
                return false;
            }

            log(addPrefixIfNeeded(outputPart));

            return true;
        }

        /**
         * Only parts that begin a line get the prefix, so a line split across parts is prefixed
         * once; with "[srv] ", the parts "hel" (line start) and "lo" become "[srv] hel" and "lo".
         */
        private @NotNull ProcessOutputPart addPrefixIfNeeded(final @NotNull ProcessOutputPart outputPart) {
            if (myOutputPrefix != null && outputPart.isLineStart()) {
                return outputPart.withText(myOutputPrefix + outputPart.getText());
            }

            return outputPart;
        }


        protected abstract void log(final @NotNull ProcessOutputPart outputPart);
    }

    /**
     * Takes only the process, so a listener must be given through withListener before any other
     * option can be set.
     */
    public static class ProcessHandlerPreBuilder {
        private final @NotNull Process myProcess;

        public ProcessHandlerPreBuilder(final @NotNull Process process) {
            myProcess = process;
        }

        public @NotNull ProcessHandlerBuilder withListener(@NotNull final ProcessOutputListener listener) {
            return new ProcessHandlerBuilder(myProcess, listener);
        }
    }

    public static class ProcessHandlerBuilder {
        private final @NotNull Process myProcess;
        private final @NotNull ProcessOutputListener myListener;
        private @Nullable String myStdoutPrefix;
        private @Nullable String myStderrPrefix;
        private @Nullable Runnable myDestroyer;
        /**
         * Defaults to true; only doNotDestroyProcessOnExit turns it off.
         */
        private boolean myDestroyProcessOnExit = true;

        public ProcessHandlerBuilder(final @NotNull Process process, final @NotNull ProcessOutputListener listener) {
            myProcess = process;
            myListener = listener;
        }

        public @NotNull ProcessHandlerBuilder withPrefix(final @Nullable String prefix) {
            // Sets the same prefix for both streams; a later withStdoutPrefix or withStderrPrefix
            // call overrides one of them.
            return withStdoutPrefix(prefix).withStderrPrefix(prefix);
        }

        public @NotNull ProcessHandlerBuilder withStdoutPrefix(final @Nullable String stdoutPrefix) {
            myStdoutPrefix = stdoutPrefix;
            return this;
        }

        public @NotNull ProcessHandlerBuilder withStderrPrefix(final @Nullable String stderrPrefix) {
            myStderrPrefix = stderrPrefix;
            return this;
        }

        public @NotNull ProcessHandlerBuilder onDestroy(final @Nullable Runnable destroyer) {
            myDestroyer = destroyer;
            return this;
        }

        public @NotNull ProcessHandlerBuilder doNotDestroyProcessOnExit() {
            myDestroyProcessOnExit = false;
            return this;
        }

        public @NotNull ProcessHandler build() {
            return new ProcessHandler(myProcess, myListener, myStdoutPrefix, myStderrPrefix, myDestroyer, myDestroyProcessOnExit);
        }
    }
}
