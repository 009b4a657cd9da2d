/*
 * Finds a service's configuration directory by reading a marker file in the service home. The file
 * holds a path, absolute or relative to the home. The directory is created if missing and must end
 * up as a real directory. An instance overload first takes the service home from a Properties
 * entry.
 */
package com.jetbrains.service.util.contract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ServiceConfLocationResolver {
  public static final String SERVICE_CONF_LOCATION_FILE_NAME = "service.conf.location";

  public static File resolve(@NotNull File serviceHome) throws BundleContractViolationException {
    // The marker file must exist directly inside the service home, otherwise resolution fails at
    // once.
    File serviceConfLocationFile = new File(serviceHome, SERVICE_CONF_LOCATION_FILE_NAME);
    if (!serviceConfLocationFile.exists()) {
      throw new BundleContractViolationException(String.format("Conf location file [%s] doesn't exist", serviceConfLocationFile));
    }
    try {
      // The entire file content, decoded as UTF-8, becomes the path.
      String confLocation = new String(Files.readAllBytes(serviceConfLocationFile.toPath()), "UTF-8");
      Path confLocationPath = Paths.get(confLocation);
      if (!confLocationPath.isAbsolute()) {
        // A relative entry such as "conf" resolves against the home, giving <serviceHome>/conf.
        confLocationPath = serviceHome.toPath().resolve(confLocationPath);
      }
      File confDirectory = confLocationPath.toFile();
      // The mkdirs result is ignored; the isDirectory check below catches a failed creation or a
      // path that is an ordinary file.
      confDirectory.mkdirs();
      if (!confDirectory.isDirectory()) {
        throw new BundleContractViolationException(String.format("Invalid directory [%s] is set to conf location in [%s]", confLocation, serviceConfLocationFile));
      }

      return confDirectory;
    } catch (IOException e) {
      // Read failures and invalid path strings are wrapped, so callers only handle
      // BundleContractViolationException.
      throw new BundleContractViolationException(String.format("Can not obtain config path stored in %s", serviceConfLocationFile), e);
    }
  }

  public File resolve(@NotNull Properties properties) throws BundleContractViolationException {
    // The key holds the service home; a missing key is reported as a contract violation rather
    // than a null home.
    String serviceHomeValue = properties.getProperty("service-folder-in-bundle");
    if (serviceHomeValue == null)
      throw new BundleContractViolationException(String.format("Service properties does not contain %s", "service-folder-in-bundle"));
    File serviceHome = new File(serviceHomeValue);
    return resolve(serviceHome);
  }
}
