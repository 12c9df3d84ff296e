/*
 * Test helpers that bring the app up under Robolectric against a local StandInServer, then drive
 * and observe it. launch starts the server once per JVM and resets static app state. It then sets
 * up StartActivity, captures the intent that activity would start, points the app's server URL at
 * the local port and builds MainActivity from that intent, keeping the controller and intent in
 * static fields for the tests. serve writes files for the server to hand out, log reads its
 * request log, run feeds an action dictionary to ActionManager, and waitFor pumps the main looper
 * until a condition holds.
 */
package com.minevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Main.StartActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.stubs.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/* Starts the app as a user does: the server stand-in, the launcher, then the MainActivity it opens */
public class AppHarness {

	// one server per test JVM, on a free port of 127.0.0.1, with its own data folder
	public static final File DATA = new File("target/server-data-" + ProcessHandle.current().pid());
	/**
	 * Created on the first launch and reused by every later launch in the JVM; nothing here stops
	 * it.
	 */
	private static StandInServer server;
	public static ActivityController<MainActivity> controller;
	// the launcher's intent for MainActivity (its home screen's viewType and paramXml)
	public static Intent start;

	public static MainActivity launch() throws Exception {
		return launch(null);
	}

	// settings changes run after the launcher has read main.xml, before MainActivity starts
	public static MainActivity launch(Runnable settings) throws Exception {
		if (server == null) {
			DATA.mkdirs();
			server = StandInServer.start(0, DATA);
		}
		// Deleting the previous test's request log means log() shows only this test's traffic.
		new File(DATA, "log.txt").delete();
		// windows of earlier tests take this test's configuration before the app reads the screen
		shadowOf(Looper.getMainLooper()).idle();
		// a new process: the disk cache opens in this run's cache folder
		java.lang.reflect.Field cache = DiskLruImageCache.class.getDeclaredField("instance");
		cache.setAccessible(true);
		// Setting the static field on a null target drops the singleton, so the next use builds a
		// new cache.
		cache.set(null, null);
		GlobalSettings.startApp = true;
		GlobalSettings.pushRequested = false;
		// StartActivity is set up but its started intent is only captured, not run; start and main
		// hold the same intent.
		Intent main = start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		// Set after StartActivity has run and before MainActivity is built, so MainActivity's
		// requests go to the local server's actual port.
		CoreGlobalSettings.xUrl = "http://127.0.0.1:" + server.port() + "/d.php";
		if (settings != null)
			settings.run();
		controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		return controller.get();
	}

	// Runs an action dictionary (keys and values in turn) on a target, as the app does
	public static void run(Object target, String... keysAndValues) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// Arguments must come in key/value pairs; an odd count makes the last key's value index
		// past the array and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
			dict.put(keysAndValues[i], keysAndValues[i + 1]);
		ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(dict), target);
	}

	// Runs the main looper (and its delayed work) until the condition holds
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 500 rounds, each 100 ms of looper time plus a 10 ms real sleep, so it
		// gives up after about 50 s of simulated time; the sleep lets background threads progress
		// between rounds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Checked once more so that a condition which became true during the last round still
		// passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached");
	}

	public static String log() {
		try {
			return new String(Files.readAllBytes(new File(DATA, "log.txt").toPath()));
		} catch (Exception e) {
			// A missing log, for example when nothing was requested since launch deleted it, reads
			// as an empty string.
			return "";
		}
	}

	// Writes a file the server stand-in serves, e.g. xaction/<act>.xml
	public static void serve(String path, String content) throws Exception {
		File file = new File(DATA, path);
		// Creates parent folders such as xaction/ so nested paths can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}
}
