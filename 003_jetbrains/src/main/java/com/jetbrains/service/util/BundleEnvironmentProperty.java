/*
 * Names the bundle environment keys; getPrefixedName prepends "bundle_env.", so CONF_DIR yields
 * "bundle_env.conf-dir" while getName gives just "conf-dir".
 */
package com.jetbrains.service.util;

public enum BundleEnvironmentProperty {
  CONF_DIR("conf-dir"),
  INSTALLATION_TYPE("installation-type");
  public static final String PREFIX = "bundle_env.";
  final private String myName;

  BundleEnvironmentProperty(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public String getPrefixedName() {return PREFIX + myName;}
}
