/*
 * Runs the configuration wizard of one home shared by the whole class, configured with a licence
 * key and user name that the licence check refuses. The home is configured and started once in
 * @BeforeClass, which asserts the wizard URL and token are printed, and stopped in @AfterClass.
 * Each test calls wizard endpoints with the captured token and checks status codes, saved values
 * read back, and validation errors in code@field form. Because every test talks to the same
 * running wizard, settings saved by one test stay in place for the tests that run after it.
 */
package com.jetbrains.installer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The configuration wizard that a fresh product home serves, job by job over HTTP. The home is
 * configured with a licence key for the product, which the licence check refuses.
 */
public class WizardIT {
  /**
   * Static so that one product process serves every test in the class.
   */
  private static BundleHome home;

  @BeforeClass
  public static void startFreshHome() throws Exception {
    home = BundleHome.configure("--service.tracker.license-key=NOT-A-KEY", "--service.tracker.license-user-name=someone");
    String output = home.start();
    assertTrue(output, output.contains("Open http://localhost:" + home.port + "/wizard/basic-settings?token="));
    assertNotNull(home.token);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (home != null) home.stop();
  }

  @Test
  public void onlyTheTokenOpensTheWizard() throws Exception {
    // Neither a missing credential nor a wrong Bearer value opens the wizard.
    assertEquals(401, home.request("GET", "/wizard/basic-settings", null, null).code);
    assertEquals(401, home.request("GET", "/wizard/basic-settings", null, "Bearer wrong").code);
    BundleHome.Response withToken = home.request("GET", "/wizard/basic-settings?token=" + home.token, null, null);
    assertEquals(200, withToken.code);
    // The token in the query string answers with a session cookie; keeping the text before the
    // first ";" drops its attributes, and the cookie alone then opens another wizard page.
    String cookie = withToken.cookie.split(";")[0];
    assertEquals(withToken.toString(), 200, cookieRequest(cookie).code);
  }

  @Test
  public void basicSettingsAreSavedAfterTheirChecks() throws Exception {
    // Starts from the server's defaults so that only the fields changed below differ from a valid
    // request.
    ObjectNode settings = (ObjectNode) home.get("/wizard/basic-settings/default").json();
    // The trailing separator matters because the saved value is compared as an exact string; the
    // default dataDir also ends in one.
    String backups = home.home.resolve("other-backups").toString() + File.separator;
    settings.put("backupsDir", backups);
    assertEquals(200, home.post("/wizard/basic-settings", settings).code);
    assertEquals(backups, home.get("/wizard/basic-settings").json().get("backupsDir").asText());

    // Two faults in one request: both errors come back in the same 400 response, so each is
    // checked with contains rather than comparing the whole list.
    settings.put("baseUrl", "ftp://localhost").put("dataDir", "relative/data");
    BundleHome.Response refused = home.post("/wizard/basic-settings", settings);
    assertEquals(400, refused.code);
    assertTrue(refused.errors().toString(), refused.errors().contains("URL_SCHEME_UNSUPPORTED@baseUrl"));
    assertTrue(refused.errors().toString(), refused.errors().contains("PATH_MUST_BE_ABSOLUTE@dataDir"));

    // The check endpoint validates one property on its own; an absolute path under the home
    // passes, while "relative" gives exactly one error.
    assertEquals(200, home.get("/wizard/basic-settings/check?property=dataDir&path=" + home.home.resolve("new-data")).code);
    assertEquals("[PATH_MUST_BE_ABSOLUTE@dataDir]",
        home.get("/wizard/basic-settings/check?property=dataDir&path=relative").errors().toString());
  }

  @Test
  public void userServiceSettingsNeedTheRootUser() throws Exception {
    ObjectNode internal = BundleHome.JSON.createObjectNode()
        .put("disableInternalHub", false).put("rootUser", "admin").put("allowAnonymousAccess", false);
    // With the internal hub kept, a missing root password is the only error reported.
    assertEquals("[PROPERTY_MUST_NOT_BE_EMPTY@rootPassword]", home.post("/wizard/hub-settings", internal).errors().toString());

    internal.put("rootPassword", "secret");
    assertEquals(200, home.post("/wizard/hub-settings", internal).code);
    JsonNode saved = home.get("/wizard/hub-settings").json();
    assertEquals("admin", saved.get("rootUser").asText());
    assertEquals(false, saved.get("allowAnonymousAccess").asBoolean());

    ObjectNode external = BundleHome.JSON.createObjectNode().put("disableInternalHub", true).put("hubUrl", "http://localhost:1/hub");
    // Switching to an external hub is refused, and the error is reported on disableInternalHub,
    // not on hubUrl.
    assertEquals("[EXTERNAL_HUB_NOT_PERMITTED@disableInternalHub]", home.post("/wizard/hub-settings", external).errors().toString());
  }

  @Test
  public void licenceKeysAreRefused() throws Exception {
    // The key NOT-A-KEY given at configure time is stored, and its status reports the licence
    // check's refusal.
    assertEquals("INVALID_KEY", home.get("/wizard/license-keys/tracker").json().get("status").asText());
    ObjectNode key = BundleHome.JSON.createObjectNode().put("key", "ANOTHER-KEY").put("userName", "someone else");
    // Posting a new key returns the updated record: the stored key is replaced even though its
    // status stays INVALID_KEY.
    JsonNode updated = home.post("/wizard/license-keys/tracker", key).json();
    assertEquals("ANOTHER-KEY", updated.get("key").asText());
    assertEquals("INVALID_KEY", updated.get("status").asText());

    // A blank key is refused with 400, and a product name without a licence entry gives 404.
    key.put("key", " ");
    assertEquals(400, home.post("/wizard/license-keys/tracker", key).code);
    assertEquals(404, home.get("/wizard/license-keys/other").code);
  }

  @Test
  public void defaultsComeFromTheInstallation() throws Exception {
    JsonNode basic = home.get("/wizard/basic-settings/default").json();
    // Defaults follow the configure arguments: the base URL from the listen port, the data
    // directory from --data-dir with a trailing separator.
    assertEquals("http://localhost:" + home.port, basic.get("baseUrl").asText());
    assertEquals(home.data.toString() + File.separator, basic.get("dataDir").asText());
    assertEquals(String.valueOf(home.port), basic.get("serverConnectorModeSettings").get("nonSecureListenPort").asText());
    JsonNode hub = home.get("/wizard/hub-settings/default").json();
    assertEquals(false, hub.get("disableInternalHub").asBoolean());
    assertEquals(true, hub.get("allowAnonymousAccess").asBoolean());
    // The licence defaults list the configured key; the upgrade source has no default, an empty
    // array.
    assertEquals("NOT-A-KEY", home.get("/wizard/license-keys/default").json().get(0).get("key").asText());
    assertEquals(0, home.get("/wizard/upgrade-source/default").json().size());
  }

  @Test
  public void upgradeSourceIsAnEarlierInstallation() throws Exception {
    Path earlier = home.home.resolve("earlier");
    Files.createDirectories(earlier.resolve("internal/conf"));
    // Builds the smallest earlier installation the check accepts here: installation.xml of type
    // ZIP plus a bundle.properties naming a version, base URL and data directory.
    Files.write(earlier.resolve("internal/conf/installation.xml"), "<installation><type>ZIP</type></installation>".getBytes());
    Files.createDirectories(earlier.resolve("conf/internal"));
    Files.write(earlier.resolve("conf/internal/bundle.properties"),
        ("previously-started-product-version=0.9.0\nbase-url=http://localhost:1/old\ndata-dir=" + earlier.resolve("data")).getBytes());

    ObjectNode source = BundleHome.JSON.createObjectNode().put("type", "OLD_INSTALL_DIR").put("sourceLocation", home.home.resolve("missing").toString());
    // A directory that does not exist is refused on sourceLocation.
    assertEquals("[UPGRADE_SOURCE_NOT_FOUND@sourceLocation]", home.post("/wizard/upgrade-source", source).errors().toString());

    source.put("sourceLocation", earlier.toString());
    // The post's response serves only as the assertion message; what is checked is the
    // sourceLocation read back afterwards.
    assertEquals(home.post("/wizard/upgrade-source", source).toString(), earlier.toString(),
        home.get("/wizard/upgrade-source").json().get("sourceLocation").asText());
  }

  @Test
  public void tlsKeystoreIsCheckedOnUpload() throws Exception {
    Path keystore = home.home.resolve("server.p12");
    // Generates a PKCS12 key pair with the keytool of the running JDK: alias server, store and key
    // password changeit, subject CN=localhost; inheritIO shows its output in the test log.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
        "-keyalg", "RSA", "-keysize", "2048", "-keystore", keystore.toString(), "-storetype", "PKCS12",
        "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-validity", "10").inheritIO().start();
    assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));

    ObjectNode settings = (ObjectNode) home.get("/wizard/basic-settings/default").json();
    // TLS on the same port as the listen port; putObject replaces the default connector settings.
    settings.putObject("serverConnectorModeSettings").put("secureMode", "tls").put("secureListenPort", String.valueOf(home.port));
    settings.putObject("secureContent").put("secureContentType", "keystore")
        .put("keyStoreFile", Base64.getEncoder().encodeToString(Files.readAllBytes(keystore))).put("keyStoreFileName", "server.p12")
        .put("secureKeyStorePassword", "changeit").put("secureKeyStoreAlias", "server").put("aliasPassword", "wrong");
    assertEquals("[WRONG_ALIAS_PASSWORD@aliasPassword]", home.post("/wizard/basic-settings", settings).errors().toString());

    ((ObjectNode) settings.get("secureContent")).put("aliasPassword", "changeit");
    BundleHome.Response saved = home.post("/wizard/basic-settings", settings);
    // With the right password the saved settings echo certificate details read from the keystore,
    // here the subject CN=localhost.
    assertEquals(saved.toString(), "CN=localhost", saved.json().get("secureContent").get("certificateInfo").get("subject").asText());

    // PEM content that parses as neither key nor certificate yields one error for each field.
    ObjectNode pem = BundleHome.JSON.createObjectNode().put("secureContentType", "privateKeyAndCert")
        .put("privateKey", "not a key").put("certificate", "not a certificate");
    settings.set("secureContent", pem);
    BundleHome.Response refused = home.post("/wizard/basic-settings", settings);
    assertTrue(refused.toString(), refused.errors().contains("PRIVATE_KEY_INVALID_NO_DETAILS@privateKey"));
    assertTrue(refused.toString(), refused.errors().contains("CERTIFICATE_INVALID@certificate"));
  }

  /**
   * A raw connection that sends only the Cookie header, with no Authorization; only the status
   * code is kept, with an empty body and no cookie.
   */
  private static BundleHome.Response cookieRequest(String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + home.port + "/wizard/hub-settings").openConnection();
    c.setRequestProperty("Cookie", cookie);
    return new BundleHome.Response(c.getResponseCode(), "", null);
  }
}
