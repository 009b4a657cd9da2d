/*
 * Holds one piece of text read from a process stream, together with flags that say whether it
 * begins and whether it ends a line; instances cannot be changed once made.
 */
package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;

public class ProcessOutputPart {
    private final @NotNull String myText;
    private final boolean myLineStart;
    private final boolean myLineEnd;

    public ProcessOutputPart(final @NotNull String text, final boolean lineStart, final boolean lineEnd) {
        myText = text;
        myLineStart = lineStart;
        myLineEnd = lineEnd;
    }

    public @NotNull String getText() {
        return myText;
    }

    public boolean isLineStart() {
        return myLineStart;
    }

    public boolean isLineEnd() {
        return myLineEnd;
    }

    /**
     * Makes a copy with new text that keeps both line flags.
     */
    public @NotNull ProcessOutputPart withText(final @NotNull String newText) {
        return new ProcessOutputPart(newText, myLineStart, myLineEnd);
    }
}
