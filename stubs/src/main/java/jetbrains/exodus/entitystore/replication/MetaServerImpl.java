// Stand-in for the Xodus replication module (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.entitystore.replication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.entitystore.MetaServer;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.env.MetaTree;

/**
 * Runs beside the primary's environment (installed with EnvironmentConfig.setMetaServer, started
 * and stopped with the environment) and tells the replicas, over HTTP on its port, where the
 * primary's log stands: GET {@value #META_PATH} answers the committed high address of the log,
 * the root and meta tree addresses of that state, the log's file length bound and whether the log
 * is encrypted, as a properties text. The replicas copy the log up to that address.
 */
public class MetaServerImpl implements MetaServer {
  static final String META_PATH = "/meta";
  static final String HIGH_ADDRESS = "highAddress";
  static final String ROOT_ADDRESS = "rootAddress";
  static final String META_TREE_ADDRESS = "metaTreeAddress";
  static final String FILE_LENGTH_BOUND = "fileLengthBound";
  static final String ENCRYPTED = "encrypted";

  private final int port;
  private HttpServer server;
  private ExecutorService executor;

  public MetaServerImpl(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  @Override
  public synchronized void start(final Environment environment) {
    if (server != null) {
      throw new IllegalStateException("The meta server on port " + port + " is already started");
    }
    final EnvironmentImpl env = (EnvironmentImpl) environment;
    try {
      server = HttpServer.create(new InetSocketAddress(port), 0);
    } catch (IOException e) {
      throw new ExodusException("Can't start the meta server on port " + port, e);
    }
    server.createContext(META_PATH, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
          }
          byte[] body = describe(env).getBytes(StandardCharsets.UTF_8);
          exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
          exchange.sendResponseHeaders(200, body.length);
          OutputStream out = exchange.getResponseBody();
          out.write(body);
          out.close();
        } finally {
          exchange.close();
        }
      }
    });
    executor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "Xodus meta server on port " + port);
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(executor);
    server.start();
  }

  @Override
  public synchronized void stop(Environment environment) {
    if (server != null) {
      server.stop(0);
      executor.shutdown();
      server = null;
      executor = null;
    }
  }

  /** The committed state of the environment's log, as the replicas read it. */
  static String describe(EnvironmentImpl env) throws IOException {
    MetaTree metaTree = env.getMetaTree();
    Properties meta = new Properties();
    meta.setProperty(HIGH_ADDRESS, Long.toString(metaTree.getLogTip().highAddress));
    meta.setProperty(ROOT_ADDRESS, Long.toString(metaTree.rootAddress()));
    meta.setProperty(META_TREE_ADDRESS, Long.toString(metaTree.treeAddress()));
    meta.setProperty(FILE_LENGTH_BOUND, Long.toString(env.getLog().getFileLengthBound()));
    meta.setProperty(ENCRYPTED, Boolean.toString(env.getCipherProvider() != null));
    StringWriter text = new StringWriter();
    meta.store(text, null);
    return text.toString();
  }
}
