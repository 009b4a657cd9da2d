/*
 * Provides static helpers for OS detection, local host name discovery, URL variants of a service
 * address, and folder checks. Host names come from Windows environment variables or, on other
 * systems, from the `hostname` command. A name is kept only if it resolves to an address of an up
 * network interface or to loopback, and the result can be cached in a shared static list.
 * `getWithLocalHostSynonyms` rewrites a service URL with each kept name and the listen port, and
 * returns every variant with and without an explicit default port. The folder checks return `null`
 * on success and an error message otherwise, so callers test for `null` rather than catch
 * exceptions.
 */
package com.jetbrains.service.util;

import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {
  public static final String LOOP_BACK_ADDRESS = "127.0.0.1";
  private static final int WAIT_FOR_HOSTNAME_OUTPUT_MS = 200;
  private static final int MAX_HOSTNAME_EXECUTION_TIME_MS = 5000;

  /**
   * Cache used only by `loadHostNames(true)`: `null` until the first cached load, then an
   * unmodifiable list. Callers always receive copies, so they may add to what they get.
   */
  private static List<String> localHostNames;
  private static Logger LOG = LoggerFactory.getLogger(SystemUtil.class);

  /**
   * Matches on the lowercased prefix of `os.name`, so values such as "Windows 10" or "Windows
   * Server 2019" all count.
   */
  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  public static boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().startsWith("linux");
  }

  public static boolean isMac() {
    String osName = System.getProperty("os.name");
    // Lowercasing lets both "Mac OS X" and any "Darwin..." value match.
    return osName.toLowerCase().startsWith("mac") || osName.toLowerCase().startsWith("darwin");
  }

  public static String getComputerName() {
    // Returns `null` when the variable is unset. `calculateMostSuitableHostNames` relies on that
    // `null` to fall back to the `hostname` command.
    return System.getenv("COMPUTERNAME");
  }

  public static String getUserDnsDomain() {
    return System.getenv("USERDNSDOMAIN");
  }
  
  public static String getCustomDnsDomain() {
    // Optional extra DNS suffix from a JVM system property; `null` when not set, in which case no
    // extra qualified name is produced.
    return System.getProperty("jetbrains.bundle.installation.user.dns.domain");
  }

  @NotNull
  public static String getMostSuitableHostName()  {
    List<String> localHostNames = getLocalHostNames();
    return localHostNames.size() > 0 ? localHostNames.get(0).toLowerCase() : LOOP_BACK_ADDRESS;
  }

  @NotNull
  public static List<String> getLocalHostNames()  {
    return getLocalHostNames(false, false);
  }

  @NotNull
  public static List<String> getLocalHostNames(boolean includeLoopBack)  {
    return getLocalHostNames(includeLoopBack, false);
  }

  @NotNull
  private static List<String> getLocalHostNames(boolean includeLoopBack, boolean fromCache)  {
    List<String> localHostNames = loadHostNames(fromCache);
    if (includeLoopBack) {
      InetAddress loopBackAddress = InetAddress.getLoopbackAddress();
      localHostNames.add(loopBackAddress.getHostAddress());
      localHostNames.add(loopBackAddress.getHostName());
    }
    return new ArrayList<>(localHostNames);
  }

  @NotNull
  private static List<String> calculateMostSuitableHostNames() {
    List<String> hostNames = new ArrayList<>();

    try {
      if (SystemUtil.isWindows()) {
        String computerName = getComputerName();

        if (computerName != null) {
          String userDomain = getUserDnsDomain();
          
          if (userDomain != null) {
            hostNames.add(computerName + "." + userDomain);
          }
          
          String customUserDomain = getCustomDnsDomain();
          if (customUserDomain != null) {
            hostNames.add(computerName + "." + customUserDomain);
          }

          hostNames.add(computerName);
        } else {
          // Without COMPUTERNAME, falls back to a plain `hostname` with no arguments, giving at
          // most one name.
          addCmdOutputToHostNames("hostname", Collections.emptyList(), hostNames);
        }
      } else {
        addCmdOutputToHostNames("hostname", Collections.singletonList("-f"), hostNames);
        addCmdOutputToHostNames("hostname", Collections.singletonList("-s"), hostNames);
      }
    } catch (Exception e) {
      LOG.warn("Failed to resolve hostname", e);
    }

    return hostNames;
  }
  
  @NotNull
  private static List<String> filterLocalHostNames(@NotNull List<String> hostNames) {
    List<String> localHostNames = new ArrayList<>();

    if (hostNames.isEmpty()) {
      return localHostNames;
    }

    // A lone loopback address is accepted without enumerating interfaces or doing any DNS lookup.
    if (hostNames.size() == 1 && LOOP_BACK_ADDRESS.equals(hostNames.get(0))) {
      localHostNames.add(LOOP_BACK_ADDRESS);
      return localHostNames;
    }

    List<InetAddress> knownNetInterfaceAddresses = null;
    try {
      knownNetInterfaceAddresses = getKnownNetInterfaceAddresses();
      LOG.debug(String.format("Known Net Interfaces: %s", knownNetInterfaceAddresses.toString()));
    } catch (Throwable ignore) {
      LOG.debug("Can not resolve known net interfaces", ignore);
      return localHostNames;
    }

    for (String hostName : hostNames) {
      // The literal loopback address is kept without a lookup when it appears among other names.
      if (LOOP_BACK_ADDRESS.equals(hostName)) {
        localHostNames.add(hostName);
        continue;
      }

      if (isKnownNetInterfaceAddress(hostName, knownNetInterfaceAddresses)) {
        localHostNames.add(hostName);
        continue;
      }

      LOG.debug(String.format("None of InetAddresses corresponding to %s belongs to known net interface of installation server", hostName));
    }

    return localHostNames;
  }

  /**
   * Resolves the name through the system resolver and accepts it if any resolved address is on an
   * up interface or is loopback. Resolution failures are logged at debug level and count as not
   * local.
   */
  private static boolean isKnownNetInterfaceAddress(String hostName, List<InetAddress> knownNetInterfaceAddresses) {
    try {
      InetAddress[] hostNameAddresses = InetAddress.getAllByName(hostName);
      LOG.debug(String.format("InetAddress.getAllByName returned %s for %s", Arrays.toString(hostNameAddresses), hostName));
      if (hostNameAddresses == null) {
        return false;
      }

      for (InetAddress address : hostNameAddresses) {
        if (knownNetInterfaceAddresses.contains(address) || address.isLoopbackAddress()) {
          return true;
        }
      }
    } catch (Throwable ignore) {
      LOG.debug(String.format("Can not resolve hostName %s", hostName), ignore);
    }

    return false;
  }

  /**
   * Collects every address of interfaces that are up, including the loopback interface when it is
   * up. A SocketException propagates to the caller.
   */
  private static List<InetAddress> getKnownNetInterfaceAddresses() throws SocketException {
    List<InetAddress> knownNetInterfaceAddresses = new ArrayList<>();

    for (NetworkInterface ifc : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      if (ifc.isUp()) {
        knownNetInterfaceAddresses.addAll(Collections.list(ifc.getInetAddresses()));
      }
    }

    return knownNetInterfaceAddresses;
  }
  
  public static String getNonLoopbackLocalHostIPAddress() {
    try {
      InetAddress candidateAddress = null;
      
      List<InetAddress> knownAddresses = getKnownNetInterfaceAddresses();

      for (InetAddress inetAddress : knownAddresses) {
        if (!inetAddress.isLoopbackAddress()) {
          if (inetAddress.isSiteLocalAddress()) {
            return inetAddress.getHostAddress();
          } else if (candidateAddress == null) {
            candidateAddress = inetAddress;
          }
        }
      }
      
      if (candidateAddress != null) {
        return candidateAddress.getHostAddress();
      } else {
        return null;
      }
      
    } catch (Exception e) {
      LOG.debug("Cannot get non-loopback IP address", e);
      return null;
    }
  }

  /**
   * Adds the command output as returned by `getCmdOutput`. A failed or non-zero-exit command adds
   * nothing.
   */
  private static void addCmdOutputToHostNames(@NotNull String cmd, List<String> additionalArguments, List<String> hostNames) {
    String output = getCmdOutput(cmd, additionalArguments);
    if (output != null) {
      hostNames.add(output);
    }
  }
  
  /**
   * Runs the command with a 5000 ms execution limit, a 200 ms output wait and console logging off.
   * A non-zero exit code or any throwable gives `null`, and throwables are logged as warnings.
   */
  private static String getCmdOutput(@NotNull String cmd, List<String> additionalArguments) {
    try {
      ExecutionContext context = new ExecutionContext();
      context.put(ExecutionContext.Param.executionTimeoutInMillis, MAX_HOSTNAME_EXECUTION_TIME_MS);
      context.put(ExecutionContext.Param.outputWaitTimeoutInMillis, WAIT_FOR_HOSTNAME_OUTPUT_MS);
      context.put(ExecutionContext.Param.logOutputToConsole, false);

      ExecutionResult result = CmdUtil.executeCommandWithExitCode(cmd, null, "command [" + cmd + "]", Collections.emptyList(), additionalArguments, context);
      if (result.exitCode != 0) {
        return null;
      }
      return result.myCommandOutput;
    } catch (Throwable e) {
      LOG.warn(String.format("Failed run command [%s]", cmd), e);
      return null;
    }
  }

  /**
   * The result of `mkdirs` is ignored. The `isDirectory` check below covers both a fresh and an
   * existing directory, and also a path that exists as a file. The new value of `java.io.tmpdir`
   * is JVM-wide.
   */
  public static void setTempDir(@NotNull Path tempDir) throws IOException {
    tempDir.toFile().mkdirs();
    if (!tempDir.toFile().isDirectory()) {
      throw new RuntimeException("Could not create temp directory: "  + tempDir);
    }

    System.setProperty("java.io.tmpdir", tempDir.toString());
  }

  @NotNull
  public static Path relativizePath(@NotNull Path basePath, @NotNull Path path) {
    Path relativePath = path;
    if (path.startsWith(basePath)) {
      try {
        relativePath = basePath.relativize(path);
      } catch (Exception ignored) {}
    }
    return relativePath;
  }

  public static String checkFolderIsReadable(@NotNull File folder) {
    // `exists` follows symbolic links, so a dangling link reports false here. It is then reported
    // with its own message instead of as a missing directory.
    if (!folder.exists()) {
      if (Files.isSymbolicLink(folder.toPath())) {
        return String.format("Symbolic link %s points to non existing location", folder);
      }

      return String.format("Directory doesn't exist %s", folder);
    }

    if (!folder.isDirectory()) {
      return String.format("%s is not a directory", folder);
    }

    if (!Files.isReadable(folder.toPath())) {
      return String.format("Directory %s is not readable", folder);
    }

    return null;
  }
  
  public static String checkFolderIsWritable(@NotNull File folder) {
    // Creates a missing folder first; the error messages apply only when creation fails.
    if (!folder.exists() && !folder.mkdirs()) {
      if (Files.isSymbolicLink(folder.toPath())) {
        return String.format("Symbolic link %s points to non existing location", folder);
      }

      return String.format("Failed to create directory %s", folder);
    }

    if (!folder.isDirectory()) {
      return String.format("%s is not a directory", folder);
    }
    
    // On Windows, writability is proven by creating and writing a real file. On other systems the
    // `Files.isWritable` permission check is used.
    if (SystemUtil.isWindows()) {
      String error = tryCreateAndModifyFile(folder);
      if (error != null) {
        return error;
      }
    } else {
      if (!Files.isWritable(folder.toPath())) {
        return String.format("directory %s is not writable", folder);
      }
    }

    return null;
  }

  @Nullable
  private static String tryCreateAndModifyFile(@NotNull File folder) {
    Path tmpFilePath = folder.toPath().resolve("safe-to-delete-" + UUID.randomUUID());
    try {
      try {
        Files.createFile(tmpFilePath);
      } catch (IOException e) {
        String errorMessage = String.format("Directory %s is not writable. Error occurred while trying to create file inside that.", folder);
        LOG.info(errorMessage + ":" + e.getMessage());
        return errorMessage;
      }
      try {
        Files.write(tmpFilePath, "test content".getBytes());
      } catch (IOException e) {
        String errorMessage = String.format("Directory %s is not writable. Error occurred while trying to modify tmp file inside that.", folder);
        LOG.info(errorMessage + ":" + e.getMessage());
        return errorMessage;
      }
    } finally {
      try {
        Files.deleteIfExists(tmpFilePath);
      } catch (IOException e) {
        LOG.debug(String.format("Failed to delete tmp file [%s]", tmpFilePath), e);
      }
    }
    return null;
  }

  /**
   * Returns `null` only for an existing directory. A symbolic link to a directory also passes,
   * because both checks follow links by default.
   */
  public static String checkExistingFolder(Path directory) {
    if (!Files.exists(directory)) {
      return String.format("Directory %s doesn't exist", directory);
    }

    if (!Files.isDirectory(directory)) {
      return String.format("%s is not a directory", directory);
    }

    return null;
  }

  public static String checkExistingEmptyFolder(Path directory) {
    String existingFolderError = checkExistingFolder(directory);
    if (existingFolderError != null) {
      return existingFolderError;
    }

    // Reads at most the first entry to decide emptiness. The try-with-resources block closes the
    // stream on every path, and an I/O failure is returned as a message.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
      return dirStream.iterator().hasNext()
          ? String.format("Directory %s is not empty", directory)
          : null;
    }
    catch (IOException e) {
      String errorMessage = String.format("Failed to check if directory %s is empty", directory);
      LOG.debug(errorMessage, e);
      return errorMessage;
    }
  }

  @NotNull
  public static Collection<String> getWithLocalHostSynonyms(@NotNull String serviceUrl, @NotNull Properties properties) {
    return getWithLocalHostSynonyms(serviceUrl, properties, false);
  }

  @NotNull
  public static Collection<String> getWithLocalHostSynonyms(@NotNull String serviceUrl, @NotNull Properties properties, boolean useCache) {
    String secureMode = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, BundleProperty.SECURE_MODE.getPrefixedName());
    boolean isSecureMode = secureMode != null && !secureMode.equals(SecureMode.DISABLE.getName());

    int listenPort = Integer.parseInt(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, BundleProperty.LISTEN_PORT.getPrefixedName()));
    return getWithLocalHostSynonyms(serviceUrl, listenPort, useCache, isSecureMode);
  }

  @NotNull
  public static Collection<String> getWithLocalHostSynonyms(@NotNull String serviceUrl, int bundleListenPort) {
    return getWithLocalHostSynonyms(serviceUrl, bundleListenPort, false, false);
  }

  @NotNull
  public static Collection<String> getWithLocalHostSynonyms(@NotNull String serviceUrl, int bundleListenPort, boolean useCache, boolean secureMode) {
    List<String> hostNames = getLocalHostNames(true, useCache);
    return getWithSynonyms(serviceUrl, bundleListenPort, hostNames, secureMode);
  }

  @NotNull
  private static Collection<String> getWithSynonyms(@NotNull String serviceUrl, int bundleListenPort, @NotNull List<String> hostNames, boolean secureMode) {
    URL url;
    try {
      url = new URL(serviceUrl);
    } catch (MalformedURLException e) {
      return Collections.singletonList(serviceUrl);
    }

    List<URL> urlCollection = new ArrayList<>();
    urlCollection.add(url);

    if ("https".equalsIgnoreCase(url.getProtocol()) && (!secureMode)) {
      String fullHostName = url.getHost();
      int dotIdx = fullHostName.indexOf('.');
      if (dotIdx >= 0) {
        String shortHostName = fullHostName.substring(0, dotIdx);
        addNewUrl(url, urlCollection, shortHostName);
      }
    }

    for (String hostName : hostNames) {
      if (secureMode) {
        try {
          if (hostName.equals(new URL(serviceUrl).getHost())) {
            addNewUrl(url, urlCollection, "https", hostName, bundleListenPort);
          }
        } catch (MalformedURLException e) {
          LOG.error("Base URL {} parsing error", serviceUrl);
        }
      }
      else {
        // Outside secure mode, every host name gets an http URL on the listen port, whatever the
        // original scheme was.
        addNewUrl(url, urlCollection, "http", hostName, bundleListenPort);
      }
    }

    return getFixedUrls(urlCollection);
  }

  @NotNull
  private static Set<String> getFixedUrls(@NotNull List<URL> urlCollection) {
    Set<String> urls = new HashSet<>();
    for (URL url : urlCollection) {
      urls.add(url.toString());
      URL warUrl = getUrlWithoutDefaultPort(url);
      urls.add(warUrl.toString());
    }
    return urls;
  }

  private static void addNewUrl(@NotNull URL url, @NotNull List<URL> urls, @NotNull String newHost) {
    addNewUrl(url, urls, url.getProtocol(), newHost, url.getPort());
  }

  /**
   * Keeps the original path and query (`getFile`) and replaces protocol, host and port. A
   * composition failure is logged at debug level and skipped.
   */
  private static void addNewUrl(@NotNull URL url, @NotNull List<URL> urls, @NotNull String newProtocol, @NotNull String newHost, @NotNull Integer newPort) {
    try {
      URL newUrl = new URL(newProtocol, newHost, newPort, url.getFile());
      urls.add(newUrl);
    } catch (MalformedURLException e) {
      LOG.debug(String.format("Can not compose URL: %s", e.getMessage()), e);
    }
  }

  @NotNull
  private static URL getUrlWithoutDefaultPort(@NotNull URL url) {
    URL result = url;
    try {
      if ("http".equalsIgnoreCase(url.getProtocol()) && 80 == url.getPort()) {
        result = new URL(url.getProtocol(), url.getHost(), url.getFile());
      } else if ("https".equalsIgnoreCase(url.getProtocol()) && 443 == url.getPort()) {
        result = new URL(url.getProtocol(), url.getHost(), url.getFile());
      }
    } catch (MalformedURLException e) {
      LOG.debug(String.format("Can not compose URL: %s", e.getMessage()), e);
    }
    return result;
  }

  @NotNull
  private static synchronized List<String> loadHostNames(boolean useCache) {
    if (useCache) {
      synchronized (SystemUtil.class) {
        if (localHostNames == null) {
          localHostNames = Collections.unmodifiableList(filterLocalHostNames(calculateMostSuitableHostNames()));
        }
        return new ArrayList<>(localHostNames);
      }
    }
    return filterLocalHostNames(calculateMostSuitableHostNames());
  }
  
  /**
   * Prints the URL variants for a sample https URL with default port 443 and listen port 80.
   */
  public static void main(String[] args) throws Exception {
    Collection<String> urls = getWithLocalHostSynonyms("https://host:443/ctx", 80);
    for (String url : urls) {
      System.out.println(url);
    }
  }
  
  /**
   * Diagnostic entry point: prints the calculated host name, the canonical local host name, and
   * the Windows environment values. It runs `hostname` and `hostname -f` with console logging on,
   * and lists the addresses the plain `hostname` output resolves to.
   */
  public static void _main(String[] args) {
    System.out.println("Calculated hostname = " + getMostSuitableHostName());
    try {
      System.out.println("InetAddress.getLocalHost().getCanonicalHostName() = " + InetAddress.getLocalHost().getCanonicalHostName());
    } catch (UnknownHostException e) {
      System.out.println("InetAddress.getLocalHost().getCanonicalHostName() - FAILED!!!");
      e.printStackTrace();
    }

    System.out.println(System.getenv("COMPUTERNAME"));
    System.out.println(System.getenv("USERDNSDOMAIN"));

    ExecutionContext context = new ExecutionContext();
    context.put(ExecutionContext.Param.executionTimeoutInMillis, MAX_HOSTNAME_EXECUTION_TIME_MS);
    context.put(ExecutionContext.Param.outputWaitTimeoutInMillis, WAIT_FOR_HOSTNAME_OUTPUT_MS);
    context.put(ExecutionContext.Param.logOutputToConsole, true);
    ExecutionResult hostnameResult = CmdUtil.executeCommandWithExitCode("hostname", null, "command [hostname]", Collections.emptyList(), Collections.emptyList(), context);
    System.out.println("hostname_async.exitCode = " + hostnameResult.exitCode);
    System.out.println("hostname_async.output = " + hostnameResult.myCommandOutput);

    ExecutionResult hostname_F_Result = CmdUtil.executeCommandWithExitCode("hostname", null, "command [hostname]", Collections.emptyList(), Collections.singletonList("-f"), context);
    System.out.println("hostname_async_f.exitCode = " + hostname_F_Result.exitCode);
    System.out.println("hostname_async_f.output = " + hostname_F_Result.myCommandOutput);

    try {
      InetAddress[] addressesForHostName = InetAddress.getAllByName(hostnameResult.myCommandOutput);
      for (int i = 0; i < addressesForHostName.length; i++) {
        System.out.println("addressesForHostName[" + i + "].hostName = " + addressesForHostName[i].getHostName());
        System.out.println("addressesForHostName[" + i + "].address = " + addressesForHostName[i].getHostAddress());
        System.out.println("addressesForHostName[" + i + "].canonical = " + addressesForHostName[i].getCanonicalHostName());
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    
    // Shows the filtered names without loopback, for comparison with the raw sources above.
    List<String> localNames = getLocalHostNames();

    for (int i = 0; i < localNames.size(); i++) {
      System.out.println("localNames[" + i + "].hostName = " + localNames.get(i));
    }
  }
}
