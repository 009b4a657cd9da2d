/*
 * Launches the bundle jar in its own JVM against a fresh temporary home and drives it over HTTP on
 * a free local port, as a user would. configure runs the configure command once and asserts it
 * exits with 0. start launches the product and polls its log until a running line appears, keeping
 * the wizard's token. stop runs the stop command and waits for the started process to end. get and
 * post wrap request with a Bearer header built from that token, and Response carries the status,
 * body and Set-Cookie value back to the tests.
 */
package com.jetbrains.installer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A fresh product home of the bundle jar (system property bundle.jar), run as a user runs it. */
final class BundleHome {
  static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Captures the alphanumeric run after ?token= in the start log; group 1 becomes token, which get
   * and post send as the Bearer credential.
   */
  private static final Pattern TOKEN = Pattern.compile("\\?token=([A-Za-z0-9]+)");

  final Path home;
  final Path data;
  final int port;
  /**
   * Process of the current start; null before start and after stop, which makes stop do nothing.
   */
  private Process running;
  /**
   * Log of the latest start, read both by start's polling and by output.
   */
  private Path runLog;
  String token;

  private BundleHome() throws IOException {
    home = Files.createTempDirectory("wizard-home");
    data = home.resolve("data");
    // Port 0 makes the OS choose a free port; the socket is closed before the product starts so
    // the product can bind that port itself.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
  }

  /** configure --listen-port=&lt;free port&gt; --data-dir=&lt;home&gt;/data plus the given arguments. */
  static BundleHome configure(String... args) throws Exception {
    BundleHome h = new BundleHome();
    // Order on the command line: the configure command, then the port and data directory, then the
    // caller's extra arguments.
    List<String> all = new ArrayList<>(Arrays.asList("configure", "--listen-port=" + h.port, "--data-dir=" + h.data));
    all.addAll(Arrays.asList(args));
    Process p = h.process(h.home.resolve("configure.log"), all);
    assertTrue(p.waitFor(300, TimeUnit.SECONDS));
    // The configure log is the assertion message, so a nonzero exit shows what the command
    // printed.
    assertEquals(h.read(h.home.resolve("configure.log")), 0, p.exitValue());
    return h;
  }

  /** Starts the product and waits for the line telling what runs; keeps the wizard's token if printed. */
  String start() throws Exception {
    // nanoTime in the name gives every start its own log, so after a restart the loop never
    // matches text left by the earlier run.
    runLog = home.resolve("run-" + System.nanoTime() + ".log");
    running = process(runLog, Arrays.asList("--listen-port=" + port, "--no-browser"));
    long deadline = System.currentTimeMillis() + 120_000;
    // Polling also stops as soon as the process dies, and the AssertionError below then reports
    // its log.
    while (System.currentTimeMillis() < deadline && running.isAlive()) {
      String output = read(runLog);
      Matcher m = TOKEN.matcher(output);
      boolean wizard = output.contains("configuration wizard is running at ");
      // A log saying "configuration wizard is running at" without a token yet keeps polling until
      // the token line is written; any other " is running at " line returns at once with token set
      // to null.
      if (output.contains(" is running at ") && (!wizard || m.find())) {
        token = wizard ? m.group(1) : null;
        return output;
      }
      Thread.sleep(300);
    }
    throw new AssertionError("not started: " + read(runLog));
  }

  String output() throws IOException {
    return read(runLog);
  }

  void stop() throws Exception {
    if (running == null) return;
    // The stop command runs as a second process on the same home; its own exit is not asserted,
    // only that the started process ends within 60 seconds.
    Process p = process(home.resolve("stop-" + System.nanoTime() + ".log"), Arrays.asList("stop"));
    p.waitFor(300, TimeUnit.SECONDS);
    assertTrue("run returns once stopped", running.waitFor(60, TimeUnit.SECONDS));
    running = null;
  }

  /** Waits until the product (not the wizard) answers on /. */
  String waitForProduct() throws Exception {
    long deadline = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        // Unauthenticated request; only a 200 ends the wait, while other codes and refused
        // connections keep polling.
        Response r = request("GET", "/index.html", null, null);
        if (r.code == 200) return r.body;
      } catch (IOException e) {
        // between the wizard's stop and the product's start
      }
      // The deadline is checked after each attempt, so at least one request is always made.
      if (System.currentTimeMillis() > deadline) throw new AssertionError("the product does not answer: " + output());
      Thread.sleep(300);
    }
  }

  Response get(String path) throws IOException {
    return request("GET", path, null, "Bearer " + token);
  }

  Response post(String path, Object body) throws IOException {
    return request("POST", path, body == null ? null : JSON.writeValueAsString(body), "Bearer " + token);
  }

  Response request(String method, String path, String body, String authorization) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    if (authorization != null) c.setRequestProperty("Authorization", authorization);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    } else if (method.equals("POST")) {
      c.setDoOutput(true);
      c.getOutputStream().close();
    }
    int code = c.getResponseCode();
    // Codes of 400 and above are read from the error stream, which may be null; then the body
    // stays an empty string.
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    String text = "";
    if (in != null) {
      // The \A delimiter makes Scanner return the whole stream as one token; an empty stream has
      // no token and gives "".
      try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
        text = s.hasNext() ? s.next() : "";
      }
    }
    return new Response(code, text, c.getHeaderField("Set-Cookie"));
  }

  private Process process(Path log, List<String> args) throws IOException {
    // Uses the java binary of the running JDK, opens java.base/java.lang to unnamed modules,
    // points product.home at the temporary home and takes the jar from the bundle.jar property or
    // target/bundle.jar.
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dproduct.home=" + home, "-jar", System.getProperty("bundle.jar", "target/bundle.jar")));
    command.addAll(args);
    // Stderr is merged into stdout and both go to the log file that start polls and read loads.
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
  }

  private String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  static final class Response {
    final int code;
    final String body;
    final String cookie;

    Response(int code, String body, String cookie) {
      this.code = code;
      this.body = body;
      this.cookie = cookie;
    }

    JsonNode json() throws IOException {
      return JSON.readTree(body);
    }

    /** The codes of the validation errors, each as code@field. */
    List<String> errors() throws IOException {
      List<String> result = new ArrayList<>();
      // Expects a body with an errors array of objects holding code and field;
      // {"code":"PATH_MUST_BE_ABSOLUTE","field":"dataDir"} becomes
      // "PATH_MUST_BE_ABSOLUTE@dataDir".
      for (JsonNode e : json().get("errors")) result.add(e.get("code").asText() + "@" + e.get("field").asText());
      return result;
    }

    @Override
    public String toString() {
      return code + " " + body;
    }
  }
}
