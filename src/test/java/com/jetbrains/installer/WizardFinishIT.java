package com.jetbrains.installer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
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
    assertEquals("[STEP_IS_NOT_COMPLETED@hub-settings]", home.post("/wizard/finish", null).errors().toString());

    ObjectNode hub = BundleHome.JSON.createObjectNode()
        .put("disableInternalHub", false).put("rootUser", "admin").put("rootPassword", "Wizard-set-1").put("allowAnonymousAccess", false);
    assertEquals(200, home.post("/wizard/hub-settings", hub).code);
    assertEquals(200, home.post("/wizard/finish", null).code);

    assertTrue(home.waitForProduct().contains("Tracker is running"));
    Path conf = home.data.resolve("conf");
    Properties persisted = load(conf.resolve("bundle.installer.properties"));
    assertEquals("true", persisted.getProperty("wizard.configuration.finished"));
    assertEquals("admin", persisted.getProperty("bundle.root-user"));
    assertEquals(String.valueOf(home.port), persisted.getProperty("bundle.listen-port"));
    Properties bundle = load(conf.resolve("internal/bundle.properties"));
    assertEquals("admin", bundle.getProperty("root-user"));
    assertEquals("false", bundle.getProperty("allow-anonymous-access"));

    // The administrator chosen in the wizard logs in to the user service and, as root, to the
    // tracker; the default passwords no longer do.
    assertEquals(200, home.request("GET", "/api/rest/oauth2/userinfo", null, basic("admin:Wizard-set-1")).code);
    assertEquals(401, home.request("GET", "/api/rest/oauth2/userinfo", null, basic("admin:admin")).code);
    assertEquals(200, home.request("POST", "/rest/user/login?login=root&password=Wizard-set-1", null, null).code);
    assertEquals(403, home.request("POST", "/rest/user/login?login=root&password=root", null, null).code);

    // The configuration is finished: the next start runs the product at once. Once started, the
    // password no longer stays in the web application's configuration.
    home.stop();
    Properties service = load(conf.resolve("webapp/service-config.properties"));
    assertEquals("admin", service.getProperty("root-user"));
    assertFalse(service.toString(), service.containsValue("Wizard-set-1"));
    String output = home.start();
    assertNull(output, home.token);
    assertFalse(output, output.contains("configuration wizard"));
    assertTrue(home.waitForProduct().contains("Tracker is running"));
  }

  private static String basic(String credentials) {
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  private static Properties load(Path file) throws Exception {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    return p;
  }
}
