package com.jetbrains.bundle.jar.jvmoption.impl;

import com.jetbrains.bundle.jar.jvmoption.JvmOptionsLoader;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the JVM input arguments from the runtime MXBean: the options before the main class or
 * -jar, not the program arguments.
 */
public class MBeanJvmOptionsLoader implements JvmOptionsLoader {
  @NotNull
  @Override
  public List<String> load() {
    return new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
  }
}
