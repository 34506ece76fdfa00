/*
 * Checks CRHApp's crash handling for an exception thrown on a plain thread. The exception must be
 * written, with the device brand and model, into a log under the app's files directory. The log's
 * path must be stored under crash_log_path in the default preferences. The exception must then be
 * passed on to the handler that was installed before the app started.
 */
package com.torvora.khapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CRHAppTest {

	private static Thread.UncaughtExceptionHandler original;
	/**
	 * Set from the worker thread and read on the test thread, hence an atomic reference.
	 */
	private static final AtomicReference<Throwable> handedOn = new AtomicReference<>();

	/** Runs before Robolectric starts CRHApp, so this is the handler that was there before. */
	@BeforeClass
	public static void installEarlierHandler() {
		original = Thread.getDefaultUncaughtExceptionHandler();
		// This handler only records what reaches it, so the test can tell whether CRHApp hands
		// exceptions on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
	}

	@AfterClass
	public static void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void uncaughtExceptionLeavesLogAndItsPath() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CRHApp);
		// The log is expected to hold these values, which are set only now, after the app has
		// started.
		ShadowBuild.setBrand("TestBrand");
		ShadowBuild.setModel("TestModel");
		IllegalStateException boom = new IllegalStateException("boom in worker");

		Thread worker = new Thread(() -> {
			throw boom;
		}, "worker");
		worker.start();
		// join returns only after the dying thread has run its uncaught-exception handler, so the
		// log and the hand-on are finished when it returns within five seconds.
		worker.join(5000);

		// assertSame requires the very throwable thrown above, not a wrapper or a copy.
		assertSame(boom, handedOn.get());
		String path = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("crash_log_path", null);
		assertNotNull(path);
		File log = new File(path);
		assertTrue(log.getAbsolutePath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath()));
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("java.lang.IllegalStateException: boom in worker"));
		// boom was created inside this test method, so the first frames of its stack trace name
		// this class; finding them shows that the trace was written.
		assertTrue(text, text.contains("at com.torvora.khapp.CRHAppTest"));
		assertTrue(text, text.contains("TestBrand"));
		assertTrue(text, text.contains("TestModel"));
	}
}
