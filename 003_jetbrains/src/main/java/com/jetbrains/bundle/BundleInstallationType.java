package com.jetbrains.bundle;

/**
 * How the bundle was installed. The name is what installation.xml holds in its type tag and what
 * the wizard receives in its installation-type init parameter (matched with valueOf, so exactly).
 */
public enum BundleInstallationType {
  /** Unpacked from the distribution archive. */
  ZIP,
  /** Unpacked and run from the single bundle jar (the jar's configure command sets this type). */
  JAR
}
