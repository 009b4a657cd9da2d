/*
 * Holds two values of any types, set once at construction and read back through getters; nothing
 * checks either value, so both may be null.
 */
package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

public class Pair<A, B> {
  private final A myFirst;
  private final B mySecond;

  public Pair(A first, B second) {
    myFirst = first;
    mySecond = second;
  }

  @NotNull
  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<A, B>(first, second);
  }

  public A getFirst() {
    return myFirst;
  }

  public B getSecond() {
    return mySecond;
  }
}
