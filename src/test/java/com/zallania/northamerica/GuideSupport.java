package com.zallania.northamerica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as a user would: the stub service in stubs/ behind the JVM's proxy setting, the
 * expansion file where Google Play puts it, free space as the device reports it.
 */
class GuideSupport {
	static int stubPort;
	static File expansion;

	/** Starts stubs/server.py once for the run and points http.proxyHost/Port at it. */
	static synchronized void startStub() throws Exception {
		if (stubPort == 0) {
			Process p = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			stubPort = Integer.parseInt(out.readLine().trim());
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
		}
		setProxyPort(stubPort);
	}

	static void setProxyPort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** Places the sample guide's expansion file at the path the app derives, as the store would. */
	static synchronized void placeExpansion(GuideActivity guide) throws Exception {
		if (expansion == null) {
			expansion = File.createTempFile("main", ".obb");
			Process p = new ProcessBuilder("python3", "stubs/server.py", "--obb", expansion.getPath()).inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		File target = new File(guide.getExpansionPath());
		target.getParentFile().mkdirs();
		Files.copy(expansion.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The device reports 1 GiB free on the file system of path. */
	static void freeSpace(File path) {
		ShadowStatFs.registerStats(path, 262144, 262144, 262144);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The guide as the launcher starts it, from the manifest's launcher intent. */
	static ActivityController<GuideActivity> launcher() {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertEquals(GuideActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(GuideActivity.class, launcher);
	}

	/** Launches the guide on a fresh device and lets the first-run unzip finish. */
	static ActivityController<GuideActivity> installed() throws Exception {
		ActivityController<GuideActivity> guide = launcher();
		placeExpansion(guide.get());
		freeSpace(guide.get().getExternalFilesDir(null));
		guide.setup();
		idleFor(2000);
		Child<UnzipActivity> unzip = open(guide, UnzipActivity.class);
		click(AlertDialog.BUTTON_NEGATIVE); // no SD card
		idleFor(500);
		waitFor(() -> unzip.get().isFinishing());
		unzip.back();
		return guide;
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main thread, its clock going on, until cond holds, while the app's workers run. */
	static void waitFor(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idleFor(50);
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String page(GuideActivity guide) {
		return shadowOf(guide.browser).getLastLoadDataWithBaseURL().data;
	}

	static boolean tap(WebView view, String url) {
		boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the parent just started, run in the real order: parent paused, child up, parent stopped. */
	static <T extends Activity> Child<T> open(ActivityController<? extends Activity> parent, Class<T> cls) {
		Intent intent = shadowOf(parent.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		parent.pause();
		Child<T> child = new Child<T>(parent, intent, Robolectric.buildActivity(cls, intent).setup());
		parent.stop();
		return child;
	}

	static class Child<T extends Activity> {
		final ActivityController<? extends Activity> parent;
		final Intent request;
		final ActivityController<T> controller;

		Child(ActivityController<? extends Activity> parent, Intent request, ActivityController<T> controller) {
			this.parent = parent;
			this.request = request;
			this.controller = controller;
		}

		T get() {
			return controller.get();
		}

		/** The child has finished: its result goes back and the parent comes to the front. */
		void back() {
			controller.pause();
			shadowOf(parent.get()).receiveResult(request, shadowOf(get()).getResultCode(), shadowOf(get()).getResultIntent());
			parent.start().resume();
			controller.stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
