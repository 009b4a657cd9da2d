package com.jetbrains.bundle.jar.api;

import org.jetbrains.annotations.NotNull;

/**
 * Names the bundle property that a legacy option maps to, and how its value is passed on: ADHOC or
 * PROPERTY.
 */
public class BundlePropertyDescriptor {
    @NotNull private final String name;

    @NotNull private final PropagationType propagationType;

    public enum PropagationType {
        ADHOC,
        PROPERTY
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public PropagationType propagationType() {
        return propagationType;
    }

    public BundlePropertyDescriptor(@NotNull String name, @NotNull PropagationType propagationType) {
        this.name = name;
        this.propagationType = propagationType;
    }
}
