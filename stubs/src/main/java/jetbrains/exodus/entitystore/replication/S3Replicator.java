// Stand-in for the Xodus replication module (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.entitystore.replication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.backup.BackupStrategy;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongSet;
import jetbrains.exodus.entitystore.BlobVault;
import jetbrains.exodus.entitystore.BlobVaultItem;
import jetbrains.exodus.entitystore.DiskBasedBlobVault;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentImpl;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.replication.EnvironmentReplicationDelta;
import jetbrains.exodus.io.Block;
import jetbrains.exodus.log.BlockSet;
import jetbrains.exodus.log.Log;
import jetbrains.exodus.log.LogTip;
import jetbrains.exodus.log.LogUtil;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.async.AsyncResponseHandler;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.http.SdkRequestContext;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.async.SdkHttpRequestProvider;
import software.amazon.awssdk.http.async.SdkHttpResponseHandler;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * Brings a read-only replica of a database up to its primary while the entity store opens. The
 * bucket mirrors the primary's database folder: the log files under their own names at the top,
 * the blobs under their paths relative to the folder. The primary's meta server (at host:metaPort,
 * asked through the given HTTP client) tells how far the primary's log is committed; the replicator
 * appends what the replica's log files lack up to there from the bucket (whole new files, and the
 * missing tail of its last file), moves the replica's log and environment to the new high address,
 * and copies the blobs the replica lacks (listed ones at once, the others when first read).
 */
public class S3Replicator implements PersistentEntityStoreReplicator {
  private static final Logger logger = LoggerFactory.getLogger(S3Replicator.class);
  private static final long META_TIMEOUT_SECONDS = 30;

  private final String host;
  private final SdkAsyncHttpClient httpClient;
  private final int metaPort;
  private final S3AsyncClient s3;
  private final String bucket;
  private final AtomicLong replications = new AtomicLong();

  public S3Replicator(String host, SdkAsyncHttpClient httpClient, int metaPort, S3AsyncClient s3, String bucket) {
    this.host = host;
    this.httpClient = httpClient;
    this.metaPort = metaPort;
    this.s3 = s3;
    this.bucket = bucket;
  }

  /** Asks the primary how far its log is committed and lists the replica's log files to fill. */
  @Override
  public EnvironmentReplicationDelta beginReplication(Environment environment) {
    EnvironmentImpl env = (EnvironmentImpl) environment;
    Log log = env.getLog();
    Properties meta = fetchMeta();
    long fileLengthBound = Long.parseLong(meta.getProperty(MetaServerImpl.FILE_LENGTH_BOUND));
    if (fileLengthBound != log.getFileLengthBound()) {
      throw new ExodusException("The replica's log files are " + log.getFileLengthBound() + " bytes long, the primary's " + fileLengthBound);
    }
    long startAddress = log.getHighAddress();
    long highAddress = Long.parseLong(meta.getProperty(MetaServerImpl.HIGH_ADDRESS));
    if (highAddress < startAddress) {
      throw new ExodusException("The replica's log (up to " + startAddress + ") is ahead of the primary's (up to " + highAddress + ")");
    }
    List<Long> files = new ArrayList<Long>();
    if (highAddress > startAddress) {
      for (long file = startAddress - startAddress % fileLengthBound; file < highAddress; file += fileLengthBound) {
        files.add(file);
      }
    }
    long[] fileArray = new long[files.size()];
    for (int i = 0; i < fileArray.length; i++) {
      fileArray[i] = files.get(i);
    }
    return new Delta(replications.incrementAndGet(), env.getLocation(), startAddress, highAddress, fileLengthBound, fileArray,
        Long.parseLong(meta.getProperty(MetaServerImpl.ROOT_ADDRESS)),
        Long.parseLong(meta.getProperty(MetaServerImpl.META_TREE_ADDRESS)),
        Boolean.parseBoolean(meta.getProperty(MetaServerImpl.ENCRYPTED)));
  }

  /** Appends the missing bytes of the delta's files and moves the environment to the new high address. */
  @Override
  public void replicateEnvironment(EnvironmentReplicationDelta delta, Environment environment) {
    EnvironmentImpl env = (EnvironmentImpl) environment;
    long highAddress = delta.getHighAddress();
    if (delta.getFiles().length == 0) {
      return;
    }
    File folder = new File(env.getLocation());
    for (long file : delta.getFiles()) {
      File local = new File(folder, LogUtil.getLogFilename(file));
      long have = local.exists() ? local.length() : 0;
      long end = Math.min(delta.getFileLengthBound(), highAddress - file);
      if (have < end) {
        byte[] bytes = download(LogUtil.getLogFilename(file), "bytes=" + have + "-" + (end - 1));
        append(local, bytes);
      }
    }
    Log log = env.getLog();
    LogTip oldTip = log.getTip();
    long firstFile = delta.getFiles()[0];
    BlockSet.Mutable blocks = oldTip.getBlockSetCopy();
    for (Block block : log.getConfig().getReader().getBlocks(firstFile)) {
      blocks.remove(block.getAddress());
      blocks.add(block.getAddress(), block);
    }
    // the pages of the first file were cached while it was shorter
    log.clearFileFromLogCache(firstFile, 0);
    int pageSize = log.getCachePageSize();
    long pageAddress = highAddress - highAddress % pageSize;
    int count = (int) (highAddress - pageAddress);
    byte[] page = new byte[pageSize];
    long pageFile = pageAddress - pageAddress % delta.getFileLengthBound();
    try (RandomAccessFile in = new RandomAccessFile(new File(folder, LogUtil.getLogFilename(pageFile)), "r")) {
      in.seek(pageAddress - pageFile);
      in.readFully(page, 0, count);
    } catch (IOException e) {
      throw new ExodusException("Can't read the replicated log at " + pageAddress, e);
    }
    LogTip newTip = new LogTip(page, pageAddress, count, highAddress, highAddress, blocks.endWrite());
    if (log.compareAndSetTip(oldTip, newTip) != newTip) {
      throw new ExodusException("The replica's log changed while it was replicated");
    }
    setEnvironmentHighAddress(env, highAddress);
  }

  /** Copies the listed blobs (handle, length) that the replica lacks or has with another length. */
  @Override
  public void replicateBlobVault(EnvironmentReplicationDelta delta, BlobVault vault, List<? extends Pair<Long, Long>> blobsToReplicate) {
    DiskBasedBlobVault diskVault = (DiskBasedBlobVault) vault;
    String location = ((Delta) delta).location;
    for (Pair<Long, Long> blob : blobsToReplicate) {
      File local = diskVault.getBlobLocation(blob.getFirst());
      if (!local.exists() || local.length() != blob.getSecond()) {
        fetchBlob(location, local);
      }
    }
  }

  /** The vault copies a blob from the bucket when it is read and the replica lacks it. */
  @Override
  public DiskBasedBlobVault decorateBlobVault(DiskBasedBlobVault vault, PersistentEntityStore store) {
    return new ReplicatedBlobVault((BlobVault) vault, store.getLocation(), this);
  }

  @Override
  public void endReplication(EnvironmentReplicationDelta delta) {
    logger.info("Replicated the database at " + ((Delta) delta).location + " from " + host + " (" + bucket + ") up to "
        + delta.getHighAddress() + " (" + delta.getFiles().length + " log files, root at " + delta.getRootAddress() + ")");
  }

  /** Copies the blob file from the bucket, under its path relative to the database folder. */
  void fetchBlob(String location, File local) {
    Path relative = new File(location).toPath().toAbsolutePath().relativize(local.toPath().toAbsolutePath());
    String key = relative.toString().replace(File.separatorChar, '/');
    File parent = local.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new ExodusException("Can't create the blob folder " + parent);
    }
    try {
      s3.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build(), local.toPath()).join();
    } catch (CompletionException e) {
      if (e.getCause() instanceof NoSuchKeyException) {
        // the bucket has no such blob: the vault answers for it as for any blob missing on disk
        logger.warn("The bucket " + bucket + " has no blob " + key);
        return;
      }
      throw new ExodusException("Can't copy the blob " + key + " from the bucket " + bucket, e.getCause());
    }
  }

  private byte[] download(String key, String range) {
    try {
      return s3.getObject(GetObjectRequest.builder().bucket(bucket).key(key).range(range).build(),
          AsyncResponseHandler.<software.amazon.awssdk.services.s3.model.GetObjectResponse>toByteArray()).join();
    } catch (CompletionException e) {
      throw new ExodusException("Can't copy " + key + " (" + range + ") from the bucket " + bucket, e.getCause());
    }
  }

  private static void append(File file, byte[] bytes) {
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(bytes);
    } catch (IOException e) {
      throw new ExodusException("Can't write the replicated log file " + file, e);
    }
  }

  /** Makes the environment read its state (the meta tree) at the log's new high address. */
  private static void setEnvironmentHighAddress(EnvironmentImpl env, long highAddress) {
    try {
      Method method = EnvironmentImpl.class.getDeclaredMethod("setHighAddress", long.class);
      method.setAccessible(true);
      method.invoke(env, highAddress);
    } catch (InvocationTargetException e) {
      throw new ExodusException("Can't move the replica to " + highAddress, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new ExodusException("This Xodus can't move an environment to a new high address", e);
    }
  }

  /** GET of the meta server's answer through the HTTP client. */
  private Properties fetchMeta() {
    SdkHttpFullRequest request = SdkHttpFullRequest.builder()
        .method(SdkHttpMethod.GET)
        .protocol("http")
        .host(host)
        .port(metaPort)
        .encodedPath(MetaServerImpl.META_PATH)
        .build();
    final CompletableFuture<byte[]> result = new CompletableFuture<byte[]>();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final int[] status = new int[1];
    httpClient.prepareRequest(request, SdkRequestContext.builder().build(), new EmptyBody(), new SdkHttpResponseHandler<Void>() {
      @Override
      public void headersReceived(SdkHttpResponse response) {
        status[0] = response.statusCode();
      }

      @Override
      public void onStream(Publisher<ByteBuffer> publisher) {
        publisher.subscribe(new Subscriber<ByteBuffer>() {
          @Override
          public void onSubscribe(Subscription subscription) {
            subscription.request(Long.MAX_VALUE);
          }

          @Override
          public void onNext(ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            synchronized (body) {
              body.write(bytes, 0, bytes.length);
            }
          }

          @Override
          public void onError(Throwable t) {
            result.completeExceptionally(t);
          }

          @Override
          public void onComplete() {
            synchronized (body) {
              result.complete(body.toByteArray());
            }
          }
        });
      }

      @Override
      public void exceptionOccurred(Throwable throwable) {
        result.completeExceptionally(throwable);
      }

      @Override
      public Void complete() {
        synchronized (body) {
          result.complete(body.toByteArray());
        }
        return null;
      }
    }).run();
    byte[] bytes;
    try {
      bytes = result.get(META_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExodusException("Interrupted while asking the meta server at " + host + ":" + metaPort, e);
    } catch (ExecutionException e) {
      throw new ExodusException("Can't ask the meta server at " + host + ":" + metaPort, e.getCause());
    } catch (TimeoutException e) {
      throw new ExodusException("The meta server at " + host + ":" + metaPort + " did not answer", e);
    }
    if (status[0] != 200) {
      throw new ExodusException("The meta server at " + host + ":" + metaPort + " answered " + status[0]);
    }
    Properties meta = new Properties();
    try {
      meta.load(new StringReader(new String(bytes, "UTF-8")));
    } catch (IOException e) {
      throw new ExodusException("Can't read the meta server's answer", e);
    }
    return meta;
  }

  /** The body of a GET: no bytes. */
  private static final class EmptyBody implements SdkHttpRequestProvider {
    @Override
    public long contentLength() {
      return 0;
    }

    @Override
    public void subscribe(final Subscriber<? super ByteBuffer> subscriber) {
      subscriber.onSubscribe(new Subscription() {
        private boolean done;

        @Override
        public void request(long n) {
          if (!done) {
            done = true;
            subscriber.onComplete();
          }
        }

        @Override
        public void cancel() {
          done = true;
        }
      });
    }
  }

  private static final class Delta implements EnvironmentReplicationDelta {
    private final long id;
    final String location;
    private final long startAddress;
    private final long highAddress;
    private final long fileLengthBound;
    private final long[] files;
    private final long rootAddress;
    private final long metaTreeAddress;
    private final boolean encrypted;

    Delta(long id, String location, long startAddress, long highAddress, long fileLengthBound, long[] files,
          long rootAddress, long metaTreeAddress, boolean encrypted) {
      this.id = id;
      this.location = location;
      this.startAddress = startAddress;
      this.highAddress = highAddress;
      this.fileLengthBound = fileLengthBound;
      this.files = files;
      this.rootAddress = rootAddress;
      this.metaTreeAddress = metaTreeAddress;
      this.encrypted = encrypted;
    }

    @Override
    public long getId() {
      return id;
    }

    @Override
    public long getMetaTreeAddress() {
      return metaTreeAddress;
    }

    @Override
    public long getRootAddress() {
      return rootAddress;
    }

    @Override
    public boolean getEncrypted() {
      return encrypted;
    }

    @Override
    public long getStartAddress() {
      return startAddress;
    }

    @Override
    public long getHighAddress() {
      return highAddress;
    }

    @Override
    public long getFileLengthBound() {
      return fileLengthBound;
    }

    @Override
    public long[] getFiles() {
      return files;
    }
  }

  /** The replica's blob vault: a blob missing on disk is copied from the bucket before it is read. */
  private static final class ReplicatedBlobVault extends BlobVault implements DiskBasedBlobVault {
    private final BlobVault vault;
    private final String location;
    private final S3Replicator replicator;

    ReplicatedBlobVault(BlobVault vault, String location, S3Replicator replicator) {
      super(vault);
      this.vault = vault;
      this.location = location;
      this.replicator = replicator;
    }

    private DiskBasedBlobVault disk() {
      return (DiskBasedBlobVault) vault;
    }

    private void ensureLocal(long blobHandle) {
      File local = disk().getBlobLocation(blobHandle);
      if (!local.exists()) {
        replicator.fetchBlob(location, local);
      }
    }

    @Override
    public File getBlobLocation(long blobHandle) {
      return disk().getBlobLocation(blobHandle);
    }

    @Override
    public File getBlobLocation(long blobHandle, boolean readonly) {
      return disk().getBlobLocation(blobHandle, readonly);
    }

    @Override
    public String getBlobKey(long blobHandle) {
      return disk().getBlobKey(blobHandle);
    }

    @Override
    public BlobVaultItem getBlob(long blobHandle) {
      ensureLocal(blobHandle);
      return vault.getBlob(blobHandle);
    }

    @Override
    public boolean delete(long blobHandle) {
      return vault.delete(blobHandle);
    }

    @Override
    public InputStream getContent(long blobHandle, Transaction txn) {
      ensureLocal(blobHandle);
      return vault.getContent(blobHandle, txn);
    }

    @Override
    public long getSize(long blobHandle, Transaction txn) {
      ensureLocal(blobHandle);
      return vault.getSize(blobHandle, txn);
    }

    @Override
    public boolean requiresTxn() {
      return vault.requiresTxn();
    }

    @Override
    public void flushBlobs(LongHashMap<InputStream> blobStreams, LongHashMap<File> blobFiles, LongSet deferredBlobsToDelete, Transaction txn) throws Exception {
      vault.flushBlobs(blobStreams, blobFiles, deferredBlobsToDelete, txn);
    }

    @Override
    public long size() {
      return vault.size();
    }

    @Override
    public void clear() {
      vault.clear();
    }

    @Override
    public void close() {
      vault.close();
    }

    @Override
    public long nextHandle(Transaction txn) {
      return vault.nextHandle(txn);
    }

    @Override
    public BackupStrategy getBackupStrategy() {
      return vault.getBackupStrategy();
    }
  }
}
