/*
 * Runs the wizard's finish step on a home configured without extra arguments, then checks the
 * hand-over to the product. finish is first refused until the hub settings are posted. After it
 * succeeds, the test waits for the product page, reads the two properties files written under
 * data/conf, then restarts the home and checks that it comes straight up as the product, with no
 * wizard and no token. The @After method stops whatever process is still running.
 */
package com.jetbrains.installer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The wizard's finish step on a fresh home without a licence key, and the product it hands over to. */
public class WizardFinishIT {
  private BundleHome home;

  @After
  public void stop() throws Exception {
    if (home != null) home.stop();
  }

  @Test
  public void finishPersistsTheSettingsAndStartsTheProduct() throws Exception {
    home = BundleHome.configure();
    home.start();
    // Without a key there is nothing to license, and the step counts as completed.
    assertEquals("[]", home.get("/wizard/license-keys").body);
    // Before the hub settings are saved, finish is refused with exactly one error, naming the
    // hub-settings step.
    assertEquals("[STEP_IS_NOT_COMPLETED@hub-settings]", home.post("/wizard/finish", null).errors().toString());

    ObjectNode hub = BundleHome.JSON.createObjectNode()
        .put("disableInternalHub", false).put("rootUser", "admin").put("rootPassword", "secret").put("allowAnonymousAccess", false);
    assertEquals(200, home.post("/wizard/hub-settings", hub).code);
    assertEquals(200, home.post("/wizard/finish", null).code);

    assertTrue(home.waitForProduct().contains("Tracker is running"));
    Path conf = home.data.resolve("conf");
    // The installer file records the finished flag, the root user and the listen port;
    // internal/bundle.properties holds the root user and anonymous access that the product reads.
    Properties persisted = load(conf.resolve("bundle.installer.properties"));
    assertEquals("true", persisted.getProperty("wizard.configuration.finished"));
    assertEquals("admin", persisted.getProperty("bundle.root-user"));
    assertEquals(String.valueOf(home.port), persisted.getProperty("bundle.listen-port"));
    Properties bundle = load(conf.resolve("internal/bundle.properties"));
    assertEquals("admin", bundle.getProperty("root-user"));
    assertEquals("false", bundle.getProperty("allow-anonymous-access"));

    // The configuration is finished: the next start runs the product at once.
    home.stop();
    String output = home.start();
    // start sets token only when the wizard line appears, so null here shows the second start
    // skipped the wizard.
    assertNull(output, home.token);
    assertFalse(output, output.contains("configuration wizard"));
    assertTrue(home.waitForProduct().contains("Tracker is running"));
  }

  /**
   * Reads a Java properties file; try-with-resources closes the stream after loading.
   */
  private static Properties load(Path file) throws Exception {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    return p;
  }
}
