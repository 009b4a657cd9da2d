package com.jetbrains.bundle.jar.jvmoption;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the options the bundle jar's own JVM was started with (e.g. -Xmx1g, -Dproduct.home=...),
 * so that they can be checked and handed on to the launched product.
 */
public interface JvmOptionsLoader {
  @NotNull
  List<String> load();
}
