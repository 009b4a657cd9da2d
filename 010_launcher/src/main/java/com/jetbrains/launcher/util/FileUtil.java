package com.jetbrains.launcher.util;

import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.UserMessageTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class FileUtil {

  @NotNull
  public static final String UTF_8 = "UTF-8";

  @NotNull
  public static File resolvePath(@NotNull File baseDir, @NotNull String path) {
    // An absolute path is returned as is, and baseDir is ignored.
    File file = new File(path);
    if (file.isAbsolute())
      return file;

    //noinspection ConstantConditions
    return new File(baseDir, path);
  }

  @NotNull
  public static String loadText(@NotNull File file) throws IOException {
    //noinspection ConstantConditions
    return loadText(file, UTF_8);
  }

  @NotNull
  public static String loadText(@NotNull File file, @NotNull String charsetName) throws IOException {
    return loadText(file.toURI().toURL(), charsetName);
  }

  @NotNull
  public static String loadText(@NotNull URL url) throws IOException {
    return loadText(url, UTF_8);
  }

  @NotNull
  public static String loadText(@NotNull URL url, @NotNull String charsetName) throws IOException {
    Reader reader = null;
    try {
      reader = new InputStreamReader(new BufferedInputStream(openStream(url)), charsetName);
      StringBuilder buf = new StringBuilder();
      int ch;
      while ((ch = reader.read()) >= 0) {
        buf.append((char)ch);
      }
      //noinspection ConstantConditions
      return buf.toString();
    }
    catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to read file \"" + url.toExternalForm() + "\": " + e.getMessage()), e);
    }
    finally {
      close(reader);
    }
  }

  /** Analogue of {@link URL#openStream()} which disables caches on the connection */
  @NotNull
  public static InputStream openStream(@NotNull URL url) throws IOException {
    URLConnection urlConnection = url.openConnection();
    // Turns off URL caching so each call opens a fresh connection.
    urlConnection.setUseCaches(false);
    InputStream in = urlConnection.getInputStream();
    //noinspection ConstantConditions
    return in;
  }

  public static void setFileFlag(@NotNull File file) throws IOException {
    // Creates the file, or truncates it, to zero length. Callers test only for its presence.
    saveText(file, "");
  }

  /**
   * Saves given content to the given file
   *
   * @param file    file
   * @param content what to save
   * @throws IOException in case of any IO problem
   */
  public static void saveText(@NotNull File file, @NotNull String content) throws IOException {
    saveText(file, content, UTF_8);
  }

  /**
   * Saves given content to the given file using specified character set encoding
   *
   * @param file        file
   * @param content     what to save
   * @param charsetName character set encoding
   * @throws IOException in case of any IO problem
   */
  public static void saveText(@NotNull File file, @NotNull String content, @NotNull String charsetName) throws IOException {
    Writer writer = null;
    try {
      ensureParent(file);
      writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), charsetName);

      writer.write(content);
      // close() swallows exceptions, so this flush is what makes write errors reach the catch
      // block and be reported.
      writer.flush();
    }
    catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to write " + file + ". " + e.getMessage()), e);
    }
    finally {
      close(writer);
    }
  }


  /**
   * Reads lines from given file using UTF-8 character set encoding
   *
   * @param file file to read
   * @return list of lines or empty list, never null
   * @throws IOException in case of IO problems while reading file
   */
  @NotNull
  public static List<String> readLines(@NotNull File file) throws IOException {
    //noinspection ConstantConditions
    return readLines(file, UTF_8);
  }

  /**
   * Reads lines from given file
   *
   * @param file        file to read
   * @param charsetName character set encoding
   * @return list of lines or empty list, never null
   * @throws IOException in case of IO problems while reading file
   */
  @NotNull
  public static List<String> readLines(@NotNull File file, @NotNull String charsetName) throws IOException {
    // A missing file gives an empty list, not an error. Other read failures are still thrown.
    if (!file.exists())
      return Collections.emptyList();

    List<String> result = new ArrayList<String>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
      String line;
      while ((line = reader.readLine()) != null) {
        result.add(line);
      }
    } catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to read file \"" + file.getAbsolutePath() + "\": " + e.getMessage()), e);
    } finally {
      close(reader);
    }
    //noinspection ConstantConditions
    return result;
  }

  /**
   * Writes lines to given file using UTF-8 character set encoding
   * @param file      file to write
   * @param lines     lines to write
   * @throws IOException in case of IO problems while writing to file
   */
  public static void writeLines(@NotNull File file, @NotNull List<String> lines) throws IOException {
    //noinspection ConstantConditions
    writeLines(file, lines, UTF_8);
  }

  /**
   * Writes lines to given file
   * @param file        file to write
   * @param lines       lines to write
   * @param charsetName character set encoding
   * @throws IOException in case of IO problems while writing to file
   */
  public static void writeLines(@NotNull File file, @NotNull List<String> lines, @NotNull String charsetName) throws IOException {
    BufferedWriter writer = null;
    try {
      ensureParent(file);
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charsetName));
      for (String line : lines) {
        writer.write(line);
        // Uses the platform line separator and also writes one after the last line. An empty list
        // gives an empty file.
        writer.newLine();
      }
      // Flushing here, rather than relying on close(), lets failed writes raise an IOException.
      writer.flush();
    }
    catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to write file \"" + file.getAbsolutePath() + "\": " + e.getMessage()), e);
    }
    finally {
      close(writer);
    }
  }

  /** Makes sure parent hierarchy of given file is created */
  private static void ensureParent(@NotNull File file) throws IOException {
    File p = file.getParentFile();
    // A bare name like new File("x") has no parent, so writing to it fails here instead of going
    // to the working directory.
    if (p == null)
      throw new IOException(UserMessageTransformer.transform("Failed to find parent file for: " + file.getAbsolutePath()));
    mkdirs(p);
  }

  /** Ensures that given directory hierarchy is created, otherwise throws IOException */
  public static void mkdirs(@NotNull final File dir) throws IOException {
    if (!mkdirsInternal(dir))
      throw new IOException(UserMessageTransformer.transform("Failed to create directory: " + dir.getAbsolutePath()));
  }

  /** Returns whether given directory already exists, or could be created */
  private static boolean mkdirsInternal(@NotNull final File dir) {
    // The return value of mkdirs is ignored. isDirectory also counts a directory that another
    // process created in the meantime as success.
    return dir.isDirectory() || runFSActionWithRetry(new FSAction() {
      @Override
      public boolean run() {
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.isDirectory();
      }

      @Override
      public boolean onFailed() {
        return false;
      }
    });
  }

  /**
   * Accepts null and ignores errors on close, so it is safe to call from finally blocks.
   */
  public static void close(@Nullable Closeable c) {
    if (c == null) {
      return;
    }

    try {
      c.close();
    }
    catch (IOException ignore) {
    }
  }

  public static boolean isFileInside(@NotNull File baseDir, @NotNull File file) {
    try {
      if (!fileNamesAreEqual(getFilePath(baseDir).get(0), getFilePath(file).get(0)))
        return false;
    }
    catch (IOException e) {
      return false;
    }
    return isInnerPath(getRelativePath(baseDir, file));
  }

  /**
   * Returns the shorter of the relative path from {@param baseDir} to {@param file}
   * and the canonical path of {@param file}
   * @param baseDir base directory
   * @param file target file
   * @return short path representation
   */
  @NotNull
  public static String getShortPath(@NotNull File baseDir, @NotNull File file) {
    String relative = getRelativePath(baseDir, file);
    String absolute = getCanonicalPath(file);
    // On a tie the canonical path is returned. The relative value can itself be an absolute path
    // when the roots differ.
    String shortest = relative.length() < absolute.length() ? relative : absolute;
    //noinspection ConstantConditions
    return shortest;
  }

  /**
   * Returns a relative path to the {@param file} from the directory {@param baseDir}
   * @param baseDir base directory
   * @param file target file
   * @return The relative path from the {@param baseDir} to the {@param file}
   *         or absolute path of file if the specified file is on a different root.
   */
  @NotNull
  public static String getRelativePath(@NotNull File baseDir, @NotNull File file) {
    try {
      List<String> baseDirPath = getFilePath(baseDir);
      List<String> filePath = getFilePath(file);

      int common = 0;
      // Each loop pass that does not break adds one to common, so common is the count of equal
      // leading elements. For base /a/b/c and file /a/b/d/e the lists are [/, a, b, c] and [/, a,
      // b, d, e], so common is 3.
      for (int i = 0, len = Math.min(baseDirPath.size(), filePath.size()); i < len; i++, common++) {
        String dirName1 = baseDirPath.get(i);
        String dirName2 = filePath.get(i);
        if (!fileNamesAreEqual(dirName1, dirName2)) break;
      }

      // Element 0 is always the root, so no match there means the paths are on different roots.
      // The result is then the absolute path, not a relative one.
      if (common == 0) {
        // no common directories
        return file.getAbsolutePath();
      }
      // Both paths end at the common prefix, so they name the same canonical location.
      if (baseDirPath.size() == common && filePath.size() == common) {
        return ".";
      }

      StringBuilder relativePath = new StringBuilder();
      // Adds one ".." for each base element past the common prefix. In the example that is one
      // step up out of c, followed by d and e.
      for (int i = baseDirPath.size(); i > common; i--) {
        StringUtil.append(relativePath, File.separator, "..");
      }
      for (int i = common, len = filePath.size(); i < len; i++) {
        StringUtil.append(relativePath, File.separator, filePath.get(i));
      }
      //noinspection ConstantConditions
      return relativePath.toString();
    }
    catch (IOException e) {
      //noinspection ConstantConditions
      return file.getAbsolutePath();
    }
  }

  @NotNull
  private static String getCanonicalPath(@NotNull File file) {
    try {
      //noinspection ConstantConditions
      return file.getCanonicalPath();
    }
    catch (IOException e) {
      //noinspection ConstantConditions
      return file.getAbsolutePath();
    }
  }

  /**
   * Collects elements (canonical file names) of the path, starting from the root.
   * First element of the list is the root,
   * last element of the list is the file name of the {@param file}.
   * @param file file or directory to get the path for
   * @return list of elements of the path
   */
  @NotNull
  private static List<String> getFilePath(@NotNull File file) throws IOException {
    List<String> result = new ArrayList<String>();
    // Symlinks and "." / ".." segments are resolved first, so the comparison works on real
    // locations.
    file = file.getCanonicalFile();
    //noinspection NestedAssignment
    while (file != null) {
      // Inserting at index 0 while climbing to the parent puts the list in root-first order.
      result.add(0, getFileName(file));
      file = file.getParentFile();
    }
    //noinspection ConstantConditions
    return result;
  }

  @NotNull
  private static String getFileName(@NotNull File file) {
    String name = file.getName();
    // A root has an empty name, such as "/", so its absolute path is used instead. Otherwise every
    // root would look the same.
    if (name.trim().length() == 0 && file.getParentFile() == null) {
      //noinspection ConstantConditions,SpellCheckingInspection
      return file.getAbsolutePath();
    }
    //noinspection ConstantConditions
    return name;
  }

  private static boolean fileNamesAreEqual(@NotNull String fileName1, @NotNull String fileName2) {
    // Names are compared ignoring case on Windows and exactly everywhere else.
    return SystemInfo.isWindows ? fileName1.equalsIgnoreCase(fileName2) : fileName1.equals(fileName2);
  }

  /**
   * Performs lexical check to test, whether provided {@param relativePath} is not pointing outside of the base directory
   */
  public static boolean isInnerPath(@NotNull String relativePath) {
    // Tracks the depth reached below the starting point while walking the path. For "a/../../b" it
    // goes 1, 0, -1, so the result is false as soon as the depth drops below zero.
    int neighborhood = 0;
    for (String p : relativePath.split(Pattern.quote(File.separator))) {
      if (p.equals(".")) {
        // no-op
      } else if (p.equals("..")) {
        neighborhood -= 1;
        if (neighborhood < 0) return false;
      } else {
        neighborhood += 1;
      }
    }
    return true;
  }

  /**
   * Obtains the URL of a file which is located inside a jar file.
   * <p>
   * @param filePath file to which the url is needed
   * @return URL of the given file
   * @throws java.net.MalformedURLException
   *          invalid {@param jar} or {@param filePath}
   */
  @NotNull
  public static URL getFileInJarUrl(@NotNull File jar, @NotNull String filePath) throws MalformedURLException {
    //noinspection ConstantConditions
    return new URL("jar:" + toURL(jar).toExternalForm() + "!/" + filePath);
  }

  @NotNull
  public static URL toURL(@NotNull File file) {
    try {
      //noinspection ConstantConditions
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      // The checked exception is turned into an unchecked one so callers need no handler.
      throw new RuntimeException(e);
    }
  }

  public static boolean runFSActionWithRetry(@NotNull FSAction action) {
    // Makes at most 5 attempts and sleeps 200 ms after every failure, including the last one. That
    // adds up to about 1 second before onFailed decides the result.
    for (int count = 0; count < 5; count++) {
      if (action.run()) {
        return true;
      }
      ThreadUtil.sleep(200L);
    }
    return action.onFailed();
  }

  public static void copy(@NotNull File fromFile, @NotNull File toFile) throws IOException {
    FileInputStream fis = new FileInputStream(fromFile);
    try {
      copy(fis, toFile);
    }
    finally {
      close(fis);
    }
  }

  public static void copy(@NotNull URL fromUrl, @NotNull File toFile) throws IOException {
    InputStream is = openStream(fromUrl);
    try {
      copy(is, toFile);
    }
    finally {
      close(is);
    }
  }

  /**
   * The target file is created or truncated, and its parent directories are not created. The input
   * stream is left open for the caller.
   */
  public static void copy(@NotNull InputStream fromStream, @NotNull File toFile) throws IOException {
    FileOutputStream fos = new FileOutputStream(toFile);
    try {
      copyStreams(fromStream, fos);
    }
    finally {
      close(fos);
    }
  }

  /**
   * Copies in 64 KiB chunks until end of stream. Neither stream is closed here.
   */
  public static void copyStreams(@NotNull InputStream input, @NotNull OutputStream output) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    int count = 0;
    while (count != -1) {
      count = input.read(buffer, 0, buffer.length);
      if (count != -1) {
        output.write(buffer, 0, count);
      }
    }
  }

  public static boolean delete(@NotNull final File file) {
    // A file that is already missing counts as deleted. A non-empty directory cannot be removed by
    // File.delete, so this returns false for one after all retries.
    return !file.exists() || runFSActionWithRetry(new FSAction() {
      @Override
      public boolean run() {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        return !file.exists();
      }

      @Override
      public boolean onFailed() {
        return false;
      }
    });
  }

  /**
   * run returns true when the action succeeded. The value of onFailed becomes the result once all
   * attempts have failed.
   */
  public interface FSAction {
    boolean run();

    boolean onFailed();
  }
}
