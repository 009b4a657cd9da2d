/*
 * Joins a PrintStream writer to an InputStream reader through an 8192-byte in-memory piped buffer;
 * getInput returns the writing side and getOutput the reading side. A shared volatile flag, set
 * either by close() or by closing the reading end, turns later writes into no-ops. It also
 * swallows the IOException of a write that races with a close, so a writer does not fail once the
 * other side is gone.
 */
package com.jetbrains.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

public class Pipe {
    /**
     * A writer blocks once this many bytes are unread.
     */
    private static final int PIPE_BUFFER_SIZE = 8192;
    @NotNull
    private final PipedInputStream myOutput;
    @NotNull
    private final PipedOutputStream myInput;
    @NotNull
    private final PrintStream myInputPrintStream;
    private volatile boolean myPipeClosed = false;

    public Pipe() throws IOException {
        myOutput = new SafePipedInputStream(PIPE_BUFFER_SIZE);
        // The writer is connected to the reader when it is created.
        myInput = new SafePipedOutputStream(myOutput);
        myInputPrintStream = new PrintStream(myInput);
    }

    @NotNull
    public InputStream getOutput() {
        PipedInputStream result = myOutput;
        return result;
    }

    @NotNull
    public PrintStream getInput() {
        PrintStream result = myInputPrintStream;
        return result;
    }

    public void close() {
        // The flag is set before closing so that a write failing because of this close is
        // swallowed.
        myPipeClosed = true;
        try {
            // Closing the writing end lets the reader get end of stream after draining buffered
            // bytes.
            myInput.close();
        } catch (Exception e) {
            // do nothing
        }
    }

    private class SafePipedInputStream extends PipedInputStream {
        private SafePipedInputStream(int pipeSize) {
            super(pipeSize);
        }

        @Override
        public void close() throws IOException {
            // Closing the reading end also silences the writer, whose writes would otherwise
            // throw.
            myPipeClosed = true;
            super.close();
        }
    }

    /**
     * Output stream that silently drops writes once the pipe has been closed.
     */
    private class SafePipedOutputStream extends PipedOutputStream {
        private SafePipedOutputStream(@NotNull PipedInputStream snk) throws IOException {
            super(snk);
        }

        @Override
        public void write(int b) throws IOException {
            if (myPipeClosed) {
                return;
            }
            try {
                super.write(b);
            } catch (IOException e) {
                // Checked again because the pipe may have been closed during the write.
                if (!myPipeClosed) {
                    throw e;
                }
            }
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            if (myPipeClosed) {
                return;
            }
            try {
                super.write(b);
            } catch (IOException e) {
                if (!myPipeClosed) {
                    throw e;
                }
            }
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            if (myPipeClosed) {
                return;
            }
            try {
                super.write(b, off, len);
            } catch (IOException e) {
                if (!myPipeClosed) {
                    throw e;
                }
            }
        }
    }
}
