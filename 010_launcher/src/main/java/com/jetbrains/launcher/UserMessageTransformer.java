/*
 * Rewrites messages shown to the user through an ordered list of regex replacements kept per
 * process context. Rules are added with addReplacement and applied in the order they were added by
 * transform. The list itself serves as the lock, so every caller in the same context shares it.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class UserMessageTransformer {
    @NotNull
    private final static ProcessContext.Key<UserMessageTransformer> USER_MESSAGE_TRANSFORMER_KEY = new ProcessContext.Key<UserMessageTransformer>() {
        @NotNull
        @Override
        public UserMessageTransformer createDefaultValue() {
            return new UserMessageTransformer();
        }
    };

    @NotNull
    private final List<Pair<Pattern, String>> myReplacements = new ArrayList<Pair<Pattern, String>>();

    public static void addReplacement(@NotNull String regex, @NotNull String replacement) {
        List<Pair<Pattern, String>> replacementsList = getReplacementsList();
        synchronized (replacementsList) {
            // The regex is compiled here, so an invalid pattern fails when the rule is added
            // rather than when a message is transformed.
            replacementsList.add(Pair.create(Pattern.compile(regex), replacement));
        }
    }

    @NotNull
    public static String transform(@NotNull String message) {
        List<Pair<Pattern, String>> replacementsList = getReplacementsList();
        List<Pair<Pattern, String>> replacementsCopy;
        synchronized (replacementsList) {
            // The list is copied under the lock so that the matching below runs without it; a rule
            // added during a transform only applies from the next call on.
            replacementsCopy = new ArrayList<Pair<Pattern, String>>(replacementsList);
        }

        String result = message;
        for (Pair<Pattern, String> replacement : replacementsCopy) {
            // Each rule runs on the output of the one before it, so rules "a"→"b" and then "b"→"c"
            // turn "a" into "c". The replacement follows Matcher syntax, where $1 refers to a
            // captured group.
            result = replacement.getFirst().matcher(result).replaceAll(replacement.getSecond());
        }
        return result;
    }

    @NotNull
    private static List<Pair<Pattern, String>> getReplacementsList() {
        return ProcessContext.get().getOrCreateValue(USER_MESSAGE_TRANSFORMER_KEY).myReplacements;
    }
}
