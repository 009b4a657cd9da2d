package com.jetbrains.launcher.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The system properties the launcher hands to the application process read back as they were given. */
public class CmdUtilTest {
  @Test
  public void propertyValuesEndingInBackslashReadBackUnchanged() {
    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("app.home", "C:\\apps\\tracker\\");
    properties.put("logs", "C:\\Program Files\\tracker\\logs\\");
    properties.put("k", "v");
    assertEquals(Arrays.asList("-Dapp.home=C:\\apps\\tracker\\", "-Dlogs=C:\\Program Files\\tracker\\logs\\", "-Dk=v"),
        CmdUtil.parseCommandLine(CmdUtil.buildSystemPropertiesString(properties)));
  }
}
