package com.jetbrains.installer.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The licence fields chosen for display, in the given order.
 */
public class FieldPartial {
  @NotNull
  private final List<LicenseField> fields;

  public FieldPartial(@NotNull LicenseField... fields) {
    this.fields = Collections.unmodifiableList(Arrays.asList(fields));
  }

  @NotNull
  public List<LicenseField> getFields() {
    return fields;
  }
}
