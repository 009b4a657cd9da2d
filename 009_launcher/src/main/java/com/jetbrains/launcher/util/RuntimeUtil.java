/*
 * Builds the paths of the small files a launcher and its app exchange through the launcher logs
 * folder, and reads and writes their contents. Launcher-wide files use fixed names, and per-app
 * files use the app file name plus a suffix. Pid files hold a decimal integer, the port file holds
 * "port:token", and start and exit flags count as set when the file exists as a regular file.
 * Timestamped dump file names, a directory check, and a message replacement that hides the app
 * home path are also built here.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.transport.ConnectionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class RuntimeUtil {
	@NotNull private static final String LAUNCHER_LOCK_FILE_NAME = "launcher.lock";
	@NotNull private static final String LAUNCHER_CONTROL_LOCK_FILE_NAME = "launcher.control.lock";
	@NotNull private static final String LAUNCHER_HOME_FILE_NAME = "launcher.home";
	@NotNull private static final String LAUNCHER_PID_FILE_NAME = "launcher.pid";
	@NotNull private static final String APP_START_FLAG_FILE_NAME_SUFFIX = ".start.flag";
	@NotNull private static final String APP_EXIT_FLAG_FILE_NAME_SUFFIX = ".exit.flag";
	@NotNull private static final String APP_PORT_FILE_NAME_SUFFIX = ".port";
	@NotNull private static final String APP_PID_FILE_NAME_SUFFIX = ".pid";

	@NotNull
	public static List<File> getAllAppRuntimeFiles(@NotNull final AppFiles appFiles) {
		return getAppRuntimeFiles(appFiles, true);
	}

    @NotNull
	public static List<File> getAppRuntimeFiles(@NotNull final AppFiles appFiles, final boolean includeStartFlag) {

		return Collections.unmodifiableList(new ArrayList<File>() {
			{
				add(getAppPidFile(appFiles));
				add(getAppPortFile(appFiles));
				add(getAppExitFlagFile(appFiles));
				if (includeStartFlag) {
					add(getAppStartFlagFile(appFiles));
				}
			}
		});
	}

	@NotNull
	public static List<File> getRuntimeFilesToMonitor(@NotNull final AppFiles appFiles) {
		return Collections.unmodifiableList(new ArrayList<File>() {
			{
				add(getLauncherLockFile(appFiles));
				add(getLauncherHomeFile(appFiles));
				add(getLauncherPidFile(appFiles));
				add(getAppPortFile(appFiles));
				add(getAppPidFile(appFiles));
			}
		});
	}

	/**
	 * Trimming lets a trailing newline pass; non-numeric or empty text surfaces as an IOException
	 * from toInt.
	 */
	public static int loadAppPid(@NotNull final AppFiles appFiles) throws IOException {
		return toInt(FileUtil.loadText(getAppPidFile(appFiles)).trim());
	}

	@NotNull
	public static ConnectionData loadConnectionData(@NotNull final AppFiles appFiles) throws IOException {
		// The split is at the first colon, so the token may itself contain colons: "8080:ab:cd"
		// yields port 8080 and token "ab:cd", and " 8080 : xyz " yields 8080 and "xyz".
		String value = FileUtil.loadText(getAppPortFile(appFiles)).trim();
		int sepPos = value.indexOf(':');
		if (sepPos == -1) {
			throw new IOException("Invalid format of connection data: " + value);
		} else {
			return new ConnectionData(toInt(value.substring(0, sepPos).trim()), value.substring(sepPos + 1).trim());
		}
	}

	/**
	 * NumberFormatException becomes IOException, so callers handle a bad value and an unreadable
	 * file through one exception type.
	 */
	private static int toInt(@NotNull String value) throws IOException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IOException("Failed to parse integer value: " + value);
		}
	}

	public static void saveAppPid(@NotNull AppFiles appFiles, int pid) throws IOException {
		FileUtil.saveText(getAppPidFile(appFiles), String.valueOf(pid));
	}

	public static void saveConnectionData(@NotNull AppFiles appFiles, @NotNull ConnectionData data) throws IOException {
		// Writes the "port:token" form that loadConnectionData parses back.
		FileUtil.saveText(getAppPortFile(appFiles), String.valueOf(data.getPort()) + ':' + data.getAuthToken());
	}

	/**
	 * Checks only that the file exists; its content is not validated.
	 */
	public static boolean hasConnectionData(@NotNull AppFiles appFiles) {
		return getAppPortFile(appFiles).isFile();
	}

	public static void saveLauncherHome(
		@NotNull File launcherLogsFolder,
		@NotNull AppFixedFiles appFixedFiles
	) throws IOException {
		// Stores the absolute path, so the value does not depend on the reader's working
		// directory.
		FileUtil.saveText(getLauncherHomeFile(launcherLogsFolder), appFixedFiles.getAppHome().getAbsolutePath());
	}

	@NotNull
	public static File loadLauncherHome(@NotNull File launcherLogsFolder) throws IOException {
		// Unlike the pid readers, this one does not trim the text before using it as a path.
		return new File(FileUtil.loadText(getLauncherHomeFile(launcherLogsFolder)));
	}

	public static void saveLauncherPid(@NotNull File launcherLogsFolder, int pid) throws IOException {
		FileUtil.saveText(getLauncherPidFile(launcherLogsFolder), String.valueOf(pid));
	}

	public static int loadLauncherPid(@NotNull File launcherLogsFolder) throws IOException {
		return toInt(FileUtil.loadText(getLauncherPidFile(launcherLogsFolder)).trim());
	}

	/**
	 * Takes the folder and fixed files directly; it names the same file as the AppFiles-based
	 * lookup when the folder equals appFiles.getLauncherLogsFolder().
	 */
	public static void setStartFlag(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) throws IOException {
		FileUtil.setFileFlag(getAppStartFlagFile(launcherLogsFolder, appFixedFiles));
	}

	@SuppressWarnings("unused")
    public static boolean isStartFlagSet(@NotNull final AppFiles appFiles) {
		return getAppStartFlagFile(appFiles).isFile();
	}

	public static void removeStartFlag(@NotNull final AppFiles appFiles) {
		FileUtil.delete(getAppStartFlagFile(appFiles));
	}

	public static void setExitFlag(@NotNull final AppFiles appFiles) throws IOException {
		FileUtil.setFileFlag(getAppExitFlagFile(appFiles));
	}

	public static boolean isExitFlagSet(@NotNull final AppFiles appFiles) {
		return getAppExitFlagFile(appFiles).isFile();
	}

	@NotNull
	private static File getLauncherLockFile(@NotNull AppFiles appFiles) {
		return getLauncherLockFile(appFiles.getLauncherLogsFolder());
	}

	@NotNull
	public static File getLauncherLockFile(@NotNull File launcherLogsFolder) {
		return new File(launcherLogsFolder, LAUNCHER_LOCK_FILE_NAME);
	}

	@NotNull
	public static File getLauncherControlLockFile(@NotNull File launcherLogsFolder) {
		return new File(launcherLogsFolder, LAUNCHER_CONTROL_LOCK_FILE_NAME);
	}

	@NotNull
	private static File getLauncherHomeFile(@NotNull AppFiles appFiles) {
		return getLauncherHomeFile(appFiles.getLauncherLogsFolder());
	}

	@NotNull
	public static File getLauncherHomeFile(@NotNull File launcherLogsFolder) {
		return new File(launcherLogsFolder, LAUNCHER_HOME_FILE_NAME);
	}

	@NotNull
	private static File getLauncherPidFile(@NotNull AppFiles appFiles) {
		return getLauncherPidFile(appFiles.getLauncherLogsFolder());
	}

	@NotNull
	public static File getLauncherPidFile(@NotNull final File launcherLogsFolder) {
		return new File(launcherLogsFolder, LAUNCHER_PID_FILE_NAME);
	}

	@NotNull
	private static File getAppPidFile(@NotNull AppFiles appFiles) {
		// Per-app names append a suffix to the app file name, e.g. "app" gives "app.pid",
		// "app.port", "app.exit.flag" and "app.start.flag".
		return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_PID_FILE_NAME_SUFFIX);
	}

	@NotNull
	private static File getAppPortFile(@NotNull AppFiles appFiles) {
		return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_PORT_FILE_NAME_SUFFIX);
	}

	@NotNull
	public static File getAppExitFlagFile(@NotNull AppFiles appFiles) {
		return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_EXIT_FLAG_FILE_NAME_SUFFIX);
	}

	@NotNull
	private static File getAppStartFlagFile(@NotNull AppFiles appFiles) {
		// appFiles is passed as the AppFixedFiles argument, so its own app file name is used.
		return getAppStartFlagFile(appFiles.getLauncherLogsFolder(), appFiles);
	}

	@NotNull
	private static File getAppStartFlagFile(
		@NotNull File launcherLogsFolder,
		@NotNull AppFixedFiles appFixedFiles
	) {
		return new File(launcherLogsFolder, appFixedFiles.getAppFileName() + APP_START_FLAG_FILE_NAME_SUFFIX);
	}

	@NotNull
	public static File getAppThreadDumpFile(@NotNull AppFiles appFiles) {
		// App dumps go to the app logs folder and launcher dumps to the launcher logs folder, with
		// the current date-time string in each name.
		return new File(appFiles.getAppLogsFolder(), "threads-" + DateUtil.getSolidDateTimeString() + ".txt");
	}

	@NotNull
	public static File getLauncherThreadDumpFile(@NotNull AppFiles appFiles) {
		return new File(appFiles.getLauncherLogsFolder(), "launcher-threads-" + DateUtil.getSolidDateTimeString() + ".txt");
	}

	@NotNull
	public static File getAppHeapDumpFile(@NotNull AppFiles appFiles) {
		return new File(appFiles.getAppLogsFolder(), "heap-" + DateUtil.getSolidDateTimeString() + ".hprof");
	}

	@NotNull
	public static File getLauncherHeapDumpFile(@NotNull AppFiles appFiles) {
		return new File(appFiles.getLauncherLogsFolder(), "launcher-heap-" + DateUtil.getSolidDateTimeString() + ".hprof");
	}

	public static void createDirIfNeededAndCheckItIsWritable(@NotNull File dir, @NotNull String dirDescription) throws InitException {
		// mkdirs runs only when the directory is absent, and its failure aborts initialization.
		if ((!dir.exists()) && (!dir.mkdirs())) {
			throw new InitException("Failed to create " + dirDescription + ": " + dir.getAbsolutePath());
		}
		if (!dir.canWrite()) {
			// The description opens this message, hence the capitalization; in the message above
			// it sits mid-sentence.
			throw new InitException(StringUtil.capitalize(dirDescription) + " is not writable: " + dir.getAbsolutePath());
		}
	}
	  
	public static void addRuntimeReplacements(@NotNull AppFixedFiles appFiles, @NotNull AppName appName) {
		addRuntimeReplacements(appFiles.getAppHome().getAbsolutePath(), appName);
	}

	static void addRuntimeReplacements(@NotNull String appHomePath, @NotNull AppName appName) {
		// The replacement is the app name in capitalized words inside "<... Home>".
		String replacement = '<' + appName.getAllWordsCapitalizedName() + " Home>";
		// The path must be followed by one delimiter character (slash, backslash, a quote, a
		// closing bracket, ">", "}", ":", ";" or "|") or by the end ($). The captured delimiter is
		// written back through $1, so only the path itself is replaced, and a longer name that
		// merely starts with the home path is left intact.
		UserMessageTransformer.addReplacement(getPathRegex(appHomePath) + "([\\\\/'`\"\\)\\]\\>\\}:;\\|]|$)", replacement + "$1");
	}

	@NotNull
	private static String getPathRegex(@NotNull String path) {
		StringBuilder regex = new StringBuilder();
		// Splits on either separator and joins the parts with a class that matches either one, so
		// a path saved with "\" also matches text that uses "/". Each part is quoted, so
		// characters such as "." or "(" in folder names match literally.
		for (String pathPart : path.split("[/\\\\]")) {
			StringUtil.append(regex, "[/\\\\]", Pattern.quote(pathPart));
		}
		return regex.toString();
	}
}
