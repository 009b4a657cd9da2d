package com.jetbrains.launcher.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateUtil {
  /**
   * Current local time without spaces or colons, usable in file names, e.g. 2018-05-04_13-02-59.
   */
  @NotNull
  public static String getSolidDateTimeString() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
  }
}
