package com.dravovex.riversip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dravovex.riversip.services.RiversipService;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the parts of Android that Robolectric leaves to its caller: a fresh process for each test
 * (the app's static fields as the process starts), the content server the app's hosts point at,
 * and running the service intents, background tasks and main-looper messages the app posts.
 */
public final class Host {

	private static ContentServer server;
	private static final AtomicInteger pending = new AtomicInteger();
	/**
	 * One daemon thread keeps tasks in the order they were posted, and never holds the JVM open
	 * after the tests.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "AsyncTask");
		thread.setDaemon(true);
		return thread;
	});
	/** AsyncTask.execute's serial order, counted so that settle knows when the work is done. */
	private static final Executor background = task -> {
		// Counted before the task is handed on, so settle never sees zero between posting and
		// running.
		pending.incrementAndGet();
		worker.execute(() -> {
			try {
				task.run();
			} finally {
				pending.decrementAndGet();
			}
		});
	};
	/**
	 * Taken on the first freshProcess and put back on every later one.
	 */
	private static List<Slot> processStart;

	private Host() {
	}

	/** Starts the content server once and points the app (and twitter4j) at it. */
	public static ContentServer server() {
		// Started once per JVM; later tests reuse it.
		if (server == null) {
			server = ContentServer.start(0);
			server.pointTwitter4j();
			System.setProperty("riversip.server", server.url());
		}
		return server;
	}

	/**
	 * Puts every static field of the app's classes back as it stood when this JVM's app process
	 * began (the first call takes that picture), and starts the server.
	 */
	public static ContentServer freshProcess() {
		// Set on every call, so each test's AsyncTask work goes through the counted executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ContentServer s = server();
		// Each test then sees only the requests it caused.
		s.clearRecorded();
		if (processStart == null) {
			processStart = new ArrayList<Slot>();
			for (Class<?> cls : appClasses()) {
				for (Field f : cls.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
						Object value = keep(null, f);
						// a singleton of the app's starts afresh too
						if (value != null && value.getClass() == f.getType() && value.getClass().getName().startsWith("com.dravovex")) {
							for (Field g : value.getClass().getDeclaredFields()) {
								if (!Modifier.isStatic(g.getModifiers())) {
									keep(value, g);
								}
							}
						}
					}
				}
			}
		} else {
			// Restored in the order kept, so a singleton's own fields are put back after its
			// static field.
			for (Slot slot : processStart) {
				slot.restore();
			}
		}
		return s;
	}

	private static Object keep(Object owner, Field f) {
		try {
			f.setAccessible(true);
			Object value = f.get(owner);
			// copy takes a container's contents now, not a live view that later changes would
			// alter.
			processStart.add(new Slot(owner, f, copy(value)));
			return value;
		} catch (Throwable e) {
			// A field that cannot be made accessible or read is left out of the picture.
			return null; // not ours to keep
		}
	}

	/** Runs whatever the app left for Android to do until nothing is left. */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		// Ends only after three passes in a row find no started service and no pending task;
		// anything found sets the count back to 0.
		for (int quiet = 0; quiet < 3;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// Only RiversipService intents are run; any other started service is taken off the
				// queue and dropped.
				if (intent.getComponent() != null && RiversipService.class.getName().equals(intent.getComponent().getClassName())) {
					Robolectric.buildIntentService(RiversipService.class, intent).create().handleIntent().destroy();
				}
				quiet = 0;
			} else if (pending.get() > 0) {
				sleep();
				quiet = 0;
			} else {
				sleep();
				quiet++;
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	private static List<Class<?>> appClasses() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Relative to the working directory, so the tests must run from the project root.
		Path root = new File("target/classes").toPath();
		ClassLoader loader = Host.class.getClassLoader();
		try (Stream<Path> files = Files.walk(root)) {
			files.map(p -> root.relativize(p).toString())
					.filter(n -> n.endsWith(".class") && !n.startsWith("com/actionbarsherlock") && n.startsWith("com/"))
					.forEach(n -> {
						try {
							// Strips ".class" (6 characters), so "com/a/B.class" becomes
							// "com.a.B"; initializing runs the static initializers, so fields hold
							// their start values.
							classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), true, loader));
						} catch (Throwable e) {
							// a class that cannot start outside its use holds nothing yet
						}
					});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return classes;
	}

	/** A container field: the instance the process started with, and what it then held. */
	private static final class Held {
		final Object original;
		final Object contents;

		Held(Object original, Object contents) {
			this.original = original;
			this.contents = contents;
		}
	}

	private static Object copy(Object value) {
		if (value instanceof Collection) {
			// The instance itself is kept, so anything holding it still sees the restored
			// contents.
			return new Held(value, new ArrayList<Object>((Collection<?>) value));
		} else if (value instanceof Map) {
			return new Held(value, new HashMap<Object, Object>((Map<?, ?>) value));
		} else if (value instanceof AtomicReference) {
			return new Held(value, ((AtomicReference<?>) value).get());
		} else if (value != null && value.getClass().isArray()) {
			int n = Array.getLength(value);
			Object c = Array.newInstance(value.getClass().getComponentType(), n);
			System.arraycopy(value, 0, c, 0, n);
			return new Held(value, c);
		}
		// Any other value is kept by reference, and its inner state is not put back.
		return value;
	}

	/** A field as the process started with it. */
	private static final class Slot {
		final Object owner;
		final Field field;
		final Object saved;

		Slot(Object owner, Field field, Object saved) {
			this.owner = owner;
			this.field = field;
			this.saved = saved;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		void restore() {
			try {
				Object value = saved instanceof Held ? ((Held) saved).original : saved;
				// A final field keeps its instance; only its contents are refilled below.
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(owner, value);
				}
				if (saved instanceof Held) {
					Object contents = ((Held) saved).contents;
					if (value instanceof Collection) {
						((Collection) value).clear();
						((Collection) value).addAll((Collection) contents);
					} else if (value instanceof Map) {
						((Map) value).clear();
						((Map) value).putAll((Map) contents);
					} else if (value instanceof AtomicReference) {
						((AtomicReference) value).set(contents);
					} else {
						// The original array is put back, so its length matches the saved copy.
						System.arraycopy(contents, 0, value, 0, Array.getLength(value));
					}
				}
			} catch (Throwable e) {
				// left as it is
			}
		}
	}
}
