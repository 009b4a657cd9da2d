// Stand-in for the Xodus environment extension the user service's hub-to-hub import works with (not in the
// served Xodus), written from the project's callers.
package jetbrains.exodus.env;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.log.Log;
import org.jetbrains.annotations.NotNull;

/**
 * An environment that can undo an import merged into it. Before an import starts, the log address
 * it may be rolled back to is recorded ({@link #setHighAddress}); while the import runs
 * ({@link #startMigration} .. {@link #endMigration}) the garbage collector is suspended, so no data
 * written before that address is moved behind it. An import that ends well forgets the address
 * ({@link #clearHighAddress}); one that ends with the address still recorded (a failed merge) is
 * rolled back to it the next time the environment is opened.
 */
public class HubEnvironment extends EnvironmentImpl {
  static final String HIGH_ADDRESS_FILE = "hub-migration.highAddress";

  private volatile boolean migrating;

  public HubEnvironment(@NotNull Log log, @NotNull EnvironmentConfig config) {
    super(log, config);
    rollBackToRecordedHighAddress();
  }

  /** Opens the environment in the folder. */
  public static HubEnvironment open(@NotNull File location, @NotNull EnvironmentConfig config) {
    return new HubEnvironment(Environments.newLogInstance(location, config), config);
  }

  /** An import starts: the garbage collector stops until it ends. */
  public void startMigration() {
    if (!migrating) {
      migrating = true;
      suspendGC();
    }
  }

  /** The import ended: the garbage collector runs again. */
  public void endMigration() {
    endMigration(true);
  }

  /**
   * The import ended. The garbage collector runs again if [resumeGC]; a failed merge passes false,
   * so the log stays as it is until the environment is rolled back to the recorded address.
   */
  public void endMigration(boolean resumeGC) {
    if (migrating) {
      migrating = false;
      if (resumeGC) {
        resumeGC();
      }
    }
  }

  public boolean isMigrating() {
    return migrating;
  }

  /** Records the log address the environment is rolled back to if an import fails while merging. */
  public static void setHighAddress(@NotNull Environment environment, long highAddress) {
    File file = highAddressFile(environment);
    try {
      Files.write(file.toPath(), Long.toString(highAddress).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ExodusException("Can't record the high address in " + file, e);
    }
  }

  /** Forgets the recorded address: the data written since stay. */
  public static void clearHighAddress(@NotNull Environment environment) {
    File file = highAddressFile(environment);
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException e) {
      throw new ExodusException("Can't remove " + file, e);
    }
  }

  /** The recorded address, or null if none is recorded. */
  public static Long getHighAddress(@NotNull Environment environment) {
    File file = highAddressFile(environment);
    if (!file.isFile()) {
      return null;
    }
    try {
      return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
    } catch (IOException | NumberFormatException e) {
      throw new ExodusException("Can't read the high address from " + file, e);
    }
  }

  private static File highAddressFile(Environment environment) {
    return new File(environment.getLocation(), HIGH_ADDRESS_FILE);
  }

  private void rollBackToRecordedHighAddress() {
    Long highAddress = getHighAddress(this);
    if (highAddress != null) {
      if (highAddress < getLog().getHighAddress()) {
        setHighAddress(highAddress);
      }
      clearHighAddress(this);
    }
  }
}
