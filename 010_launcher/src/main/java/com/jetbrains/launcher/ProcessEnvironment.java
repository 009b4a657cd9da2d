/*
 * Keeps a per-context map of environment variables that overrides the JVM's real environment.
 * Lookups check the context's own map first and fall back to System.getenv.
 */
package com.jetbrains.launcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessEnvironment {
    @NotNull
    private final static ProcessContext.Key<ProcessEnvironment> ENV_KEY = new ProcessContext.Key<ProcessEnvironment>() {
        @NotNull
        @Override
        public ProcessEnvironment createDefaultValue() {
            return new ProcessEnvironment();
        }
    };

    @NotNull
    private final Map<String, String> myEnv = new HashMap<String, String>();

    private ProcessEnvironment() {
    }

    @NotNull
    private static ProcessEnvironment get() {
        return ProcessContext.get().getOrCreateValue(ENV_KEY);
    }

    public static void set(@NotNull Map<String, String> env) {
        Map<String, String> ownEnv = get().myEnv;
        // The whole map is replaced, not merged: variables that are missing from env stop
        // overriding and fall back to the system value.
        ownEnv.clear();
        ownEnv.putAll(env);
    }

    @Nullable
    public static String get(@NotNull String name) {
        ProcessEnvironment environment = get();
        String value = environment.myEnv.get(name);
        // For example, with an own map of {"A":"1"}, get("A") gives "1" and get("PATH") gives the
        // system value.
        if (value == null) {
            return System.getenv(name);
        } else {
            return value;
        }
    }

    @NotNull
    public static Map<String, String> getOwn() {
        // This is a read-only view of the live map, so it reflects later set calls.
        return Collections.unmodifiableMap(get().myEnv);
    }
}
