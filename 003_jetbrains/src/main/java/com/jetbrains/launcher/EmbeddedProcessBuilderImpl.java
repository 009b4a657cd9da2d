/*
 * Runs a launcher's static main method on an executor thread in place of a separate OS process,
 * with three in-memory pipes standing in for its standard streams. start() submits a task that
 * reflectively calls the method with the writing ends of the stdout and stderr pipes, the reading
 * end of the stdin pipe, the collected environment map, a slot for a destroyer callback and the
 * command array. The method's Integer result becomes the exit code. The returned
 * EmbeddedProcessImpl holds the opposite end of each pipe, the task's Future and a callback that
 * runs whatever destroyer the launcher stored.
 */
package com.jetbrains.launcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * This is an internal realization of {@link EmbeddedProcessBuilder EmbeddedProcessBuilder} interface.
 */
public class EmbeddedProcessBuilderImpl implements EmbeddedProcessBuilder {
	@NotNull
	private final ExecutorService myExecutor;
	@NotNull
	private final Method myLauncherMainMethod;
	@NotNull
	private final String[] myCommand;
	@NotNull
	private final Map<String, String> myEnv;

	public EmbeddedProcessBuilderImpl(@NotNull ExecutorService executor,
                                      @NotNull Method launcherMainMethod,
                                      @NotNull String[] command) {
		this.myEnv = new HashMap<String, String>();
		this.myExecutor = executor;
		this.myLauncherMainMethod = launcherMainMethod;
		this.myCommand = command;
	}

	public EmbeddedProcessBuilderImpl(@NotNull final ExecutorService executor,
                                      @NotNull final Method launcherMainMethod,
                                      @NotNull final List<String> command) {
		// The list is copied into a fresh array of exactly its size.
		this(executor, launcherMainMethod, command.toArray(new String[command.size()]));
	}

	@NotNull
	@Override
	public EmbeddedProcessBuilder addEnvVariable(@NotNull final String name, @NotNull final String value) {
		// A name added twice keeps only the later value.
		this.myEnv.put(name, value);
		return this;
	}

	@NotNull
	@Override
	public EmbeddedProcessBuilder addEnvVariables(@NotNull final Map<String, String> variables) {
		this.myEnv.putAll(variables);
		return this;
	}

	@Override
	@NotNull
	public EmbeddedProcess start() throws IOException {
		final Pipe stdout = new Pipe();
		final Pipe stderr = new Pipe();
		final Pipe stdin = new Pipe();

		// The invoked method receives this reference and may store a Runnable in it; until it
		// does, destroying the process does nothing.
		final AtomicReference<Runnable> destroyerRef = new AtomicReference<Runnable>();

		final Future<Integer> task = this.myExecutor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Thread currentThread = Thread.currentThread();
				// The pooled thread is renamed and not restored, so it keeps this name after the
				// task ends.
				currentThread.setName("main");
				try {
					// The null receiver requires a static method. A result that is not an Integer
					// fails the cast, and an exception thrown by the method reaches waitFor as an
					// ExecutionException.
					return (Integer) EmbeddedProcessBuilderImpl.this.myLauncherMainMethod.invoke(null, stdout.getInput(), stderr.getInput(), stdin.getOutput(), myEnv, destroyerRef, myCommand);
				}
				finally {

					// Closing in finally lets readers of stdout and stderr reach end of stream
					// whether main returns or throws, and makes later writes to stdin silently
					// dropped.
					stdout.close();
					stderr.close();
					stdin.close();
				}
			}
		});

		final EmbeddedProcessImpl impl = new EmbeddedProcessImpl(stdout.getOutput(), stderr.getOutput(), stdin.getInput(), task, new Runnable() {
			@Override
			public void run() {
				// Read at destroy time rather than at start, since the launcher fills the slot
				// only while running.
				final Runnable destroyer = destroyerRef.get();
				if (destroyer != null) {
					try {
						// The destroyer runs on another executor thread and get() blocks the
						// caller until it finishes; any failure is rethrown unchecked.
						EmbeddedProcessBuilderImpl.this.myExecutor.submit(new Runnable() {
							@Override
							public void run() {
								Thread.currentThread().setName("JetLauncher Destroyer");

								destroyer.run();
							}
						}).get();
					}
					catch (final Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		return impl;
	}

}
