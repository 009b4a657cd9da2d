package com.jetbrains.bundle.jar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The bundle jar as a user runs it: usage, configure, start, answer over HTTP, stop. */
public class BundleJarIT {
  private static Path home;

  @BeforeClass
  public static void createHome() throws IOException {
    home = Files.createTempDirectory("product-home");
  }

  @AfterClass
  public static void stopLeftovers() throws Exception {
    run("stop");
  }

  @Test
  public void helpAndUnknownOptionPrintUsage() throws Exception {
    Result help = run("--help");
    assertEquals(0, help.exitCode);
    assertTrue(help.output, help.output.contains("Usage: product.jar"));

    Result wrong = run("--no-such-option");
    assertEquals(0, wrong.exitCode);
    assertTrue(wrong.output, wrong.output.contains("Usage: product.jar"));
    assertFalse("usage comes before the product home is made", Files.exists(home.resolve("app")) && wrong.output.contains("Uncompressing"));
  }

  @Test
  public void configureRunAnswerAndStop() throws Exception {
    int port = freePort();
    Path data = home.resolve("data");
    // A fresh home serves the configuration wizard until it is finished (see the wizard tests);
    // its JVM option turns it off, so the product itself answers here.
    Result configure = run("configure", "--listen-port=" + port, "--data-dir=" + data, "-J-Dtest.persistent=yes",
        "-J-Ddisable.configuration.wizard.on.clean.install=true");
    assertEquals(configure.output, 0, configure.exitCode);

    Properties service = load(data.resolve("conf/webapp/service-config.properties"));
    assertEquals(String.valueOf(port), service.getProperty("port"));
    assertEquals("127.0.0.1", service.getProperty("listen"));
    assertEquals("/", service.getProperty("context"));
    String jvmOptions = new String(Files.readAllBytes(data.resolve("conf/Tracker.jvmoptions")), StandardCharsets.UTF_8);
    assertTrue(jvmOptions, jvmOptions.contains("-Dtest.persistent=yes"));

    // The listed JVM options filter out a -J option that is already persisted.
    Result again = run("configure", "-J-Dtest.persistent=yes");
    assertFalse(again.output, again.output.contains("Failed executing list jvm-options"));
    String jvmOptionsAgain = new String(Files.readAllBytes(data.resolve("conf/Tracker.jvmoptions")), StandardCharsets.UTF_8);
    assertEquals(jvmOptions, jvmOptionsAgain);

    Process running = start("--listen-port=" + port, "--no-browser", "--J-Dtest.onetime=1");
    try {
      HttpURLConnection index = waitForAnswer("http://127.0.0.1:" + port + "/index.html");
      assertEquals(200, index.getResponseCode());
      assertTrue(read(index.getInputStream()).contains("Tracker is running"));
      // The tracker's old REST API answers through its request processors: without a login it
      // sends the caller to the login page.
      HttpURLConnection projects = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/project/all").openConnection();
      projects.setInstanceFollowRedirects(false);
      assertEquals(307, projects.getResponseCode());
      assertNotNull(projects.getHeaderField("Location"));
      // The user service answers under /api/rest with the public key its tokens are signed with.
      HttpURLConnection key = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/rest/oauth2/key").openConnection();
      assertEquals(200, key.getResponseCode());
      // The tracker's own start has run: its entity REST API answers, with the licence check in force.
      HttpURLConnection config = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/config").openConnection();
      assertEquals(200, config.getResponseCode());
      assertTrue(read(config.getInputStream()).contains("\"licenseError\":\"License key is empty"));
      // The tracker's root user logs in (the user service's start made it); the session then reads
      // the old REST API, while the entity API refuses every request without a licence.
      HttpURLConnection badLogin = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/user/login?login=root&password=bad").openConnection();
      badLogin.setRequestMethod("POST");
      assertEquals(403, badLogin.getResponseCode());
      HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/user/login?login=root&password=root").openConnection();
      login.setRequestMethod("POST");
      assertEquals(200, login.getResponseCode());
      assertEquals("<login>ok</login>", read(login.getInputStream()));
      String session = login.getHeaderField("Set-Cookie").split(";")[0];
      HttpURLConnection ownProjects = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/project/all").openConnection();
      ownProjects.setRequestProperty("Cookie", session);
      assertEquals(200, ownProjects.getResponseCode());
      assertTrue(read(ownProjects.getInputStream()).contains("<projects></projects>"));
      // Root holds the administrator's role (users are listed to it), and the pages render for it.
      HttpURLConnection users = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/admin/user").openConnection();
      users.setRequestProperty("Cookie", session);
      assertEquals(200, users.getResponseCode());
      assertTrue(read(users.getInputStream()).contains("<user login=\"guest\""));
      HttpURLConnection dashboard = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/dashboard").openConnection();
      dashboard.setRequestProperty("Cookie", session);
      assertEquals(200, dashboard.getResponseCode());
      assertTrue(read(dashboard.getInputStream()).contains("charisma.smartui.DashboardSupport"));
      // The search language suggests a field for the start of a query and styles it.
      HttpURLConnection suggest = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/issue/intellisense?filter=sta&caret=3").openConnection();
      suggest.setRequestProperty("Cookie", session);
      assertEquals(200, suggest.getResponseCode());
      String suggestions = read(suggest.getInputStream());
      assertTrue(suggestions, suggestions.contains("<option>star</option><suffix>: </suffix>"));
      assertTrue(suggestions, suggestions.contains("<highlight><range>"));
      HttpURLConnection issues = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/issues").openConnection();
      issues.setRequestProperty("Cookie", session);
      assertEquals(403, issues.getResponseCode());
      assertTrue(read(issues.getErrorStream()).contains("\"error\":\"License error\""));

      String serviceCommandLine = serviceJvmCommandLine();
      assertTrue(serviceCommandLine, serviceCommandLine.contains("-Dtest.persistent=yes"));
      assertTrue(serviceCommandLine, serviceCommandLine.contains("-Dtest.onetime=1"));

      Result stop = run("stop");
      assertEquals(stop.output, 0, stop.exitCode);
      assertTrue("run returns once stopped", running.waitFor(60, TimeUnit.SECONDS));
      assertTrue("the port still answers after stop", portClosesWithin(port, 20_000));
    } finally {
      if (running.isAlive()) run("stop");
      running.destroyForcibly();
    }
  }

  private static boolean portClosesWithin(int port, long millis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < deadline) {
      try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
        Thread.sleep(200);
      } catch (IOException refused) {
        return true;
      }
    }
    return false;
  }

  private static String serviceJvmCommandLine() {
    return ProcessHandle.allProcesses()
        .map(p -> p.info().commandLine().orElse(""))
        .filter(c -> c.contains(home.resolve("app").resolve("lib").toString()))
        .findFirst().orElse("");
  }

  private static HttpURLConnection waitForAnswer(String url) throws Exception {
    long deadline = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.getResponseCode();
        return c;
      } catch (IOException e) {
        if (System.currentTimeMillis() > deadline) throw e;
        Thread.sleep(500);
      }
    }
  }

  private static final class Result {
    final int exitCode;
    final String output;

    Result(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  private static Process start(String... args) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dproduct.home=" + home, "-jar", System.getProperty("bundle.jar", "target/bundle.jar")));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("run-" + System.nanoTime() + ".log").toFile()).start();
  }

  private static Result run(String... args) throws Exception {
    Path log = home.resolve("cmd-" + System.nanoTime() + ".log");
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dproduct.home=" + home, "-jar", System.getProperty("bundle.jar", "target/bundle.jar")));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    assertTrue("finished in time: " + Arrays.toString(args), p.waitFor(300, TimeUnit.SECONDS));
    return new Result(p.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static Properties load(Path file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file.toFile())) {
      p.load(in);
    }
    return p;
  }

  private static String read(InputStream in) {
    try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return s.hasNext() ? s.next() : "";
    }
  }
}
