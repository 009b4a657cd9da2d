/*
 * Builds the extra JVM options the launcher needs for whichever Java runtime is running.
 * getJvmOptions reads the java.version system property twice. An exact match in versionMap
 * prepends the matching jar from the app lib folder's alpn/1.8 directory to the boot class path. A
 * version not starting with "1." gets an option that AppRuntimeUtil builds from the alpn/1.9
 * directory. The map is filled once in the static initializer and only read afterwards.
 */
package com.jetbrains.bundle.launcher.conf.provider;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.configs.JvmOptionsProvider;
import com.jetbrains.launcher.plugins.PluginContext;
import com.jetbrains.launcher.util.AppRuntimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BundleJvmOptionsProviderImpl implements JvmOptionsProvider {
  // Java 8 runtime version -> matching ALPN boot jar
  public static final Map<String,String> versionMap = new HashMap<String, String>();

  static {
    // Keys must equal java.version exactly, because lookup is a plain map get; a 1.8 update with
    // no entry here gets no jar.
    versionMap.put("1.8.0",        "alpn-boot-8.1.0.v20141016.jar");
    versionMap.put("1.8.0_05",     "alpn-boot-8.1.0.v20141016.jar");
    versionMap.put("1.8.0_11",     "alpn-boot-8.1.0.v20141016.jar");
    versionMap.put("1.8.0_20",     "alpn-boot-8.1.0.v20141016.jar");
    versionMap.put("1.8.0_25",     "alpn-boot-8.1.2.v20141202.jar");
    versionMap.put("1.8.0_31",     "alpn-boot-8.1.3.v20150130.jar");
    versionMap.put("1.8.0_40",     "alpn-boot-8.1.3.v20150130.jar");
    versionMap.put("1.8.0_45",     "alpn-boot-8.1.3.v20150130.jar");
    versionMap.put("1.8.0_51",     "alpn-boot-8.1.4.v20150727.jar");
    versionMap.put("1.8.0_60",     "alpn-boot-8.1.5.v20150921.jar");
    versionMap.put("1.8.0_65",     "alpn-boot-8.1.6.v20151105.jar");
    versionMap.put("1.8.0_66",     "alpn-boot-8.1.6.v20151105.jar");
    versionMap.put("1.8.0_71",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_72",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_73",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_74",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_77",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_91",     "alpn-boot-8.1.7.v20160121.jar");
    versionMap.put("1.8.0_92",     "alpn-boot-8.1.8.v20160420.jar");
    versionMap.put("1.8.0_101",    "alpn-boot-8.1.9.v20160720.jar");
    versionMap.put("1.8.0_102",    "alpn-boot-8.1.9.v20160720.jar");
    versionMap.put("1.8.0_111",    "alpn-boot-8.1.9.v20160720.jar");
    versionMap.put("1.8.0_112",    "alpn-boot-8.1.10.v20161026.jar");
    versionMap.put("1.8.0_121",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_131",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_141",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_144",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_151",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_152",    "alpn-boot-8.1.11.v20170118.jar");
    versionMap.put("1.8.0_161",    "alpn-boot-8.1.12.v20180117.jar");
    versionMap.put("1.8.0_162",    "alpn-boot-8.1.12.v20180117.jar");
    versionMap.put("1.8.0_171",    "alpn-boot-8.1.12.v20180117.jar");
    versionMap.put("1.8.0_172",    "alpn-boot-8.1.12.v20180117.jar");

  }

  @NotNull
  public List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppFiles appFiles) {
    List<String> jvmOptions = new ArrayList<String>();

    File libFolder = appFiles.getAppLibFolder();
    // For example "1.8.0_121" finds its jar, while any unlisted version, including every non-1.8
    // runtime, yields null.
    String bootVersion = versionMap.get(System.getProperty("java.version"));

    if (bootVersion != null) {
      // With lib folder /opt/app/lib and version 1.8.0_25 this adds
      // "-Xbootclasspath/p:/opt/app/lib/alpn/1.8/alpn-boot-8.1.2.v20141202.jar"; the /p: form puts
      // the jar ahead of the runtime's own boot classes.
      jvmOptions.add("-Xbootclasspath/p:" + libFolder.getAbsolutePath() + "/alpn/1.8/" + bootVersion);
    }

    // Every map key starts with "1.", so at most one of the two branches adds an option; "11.0.2"
    // takes this one.
    if (!System.getProperty("java.version").startsWith("1.")) {
      jvmOptions.add(AppRuntimeUtil.extraLibDirsToJvmOption(new String[]{"/alpn/1.9/"}));
    }

    // The list is empty when neither branch applies, such as an unlisted 1.8 update.
    return jvmOptions;
  }
}
