/*
 * Tests the install paths: the first-run unzip of the expansion file with its free-space and error
 * cases, wake locks on the install screens, the SD-card path, and the download screen against the
 * stub service, a closed port and a local server that fails one file. Network tests steer the
 * app's HTTP through the JVM proxy properties, so each test that moves the proxy points it back at
 * the stub in a finally block for the tests that follow. firstRunUnzip answers the SD-card
 * question the opposite way to GuideSupport.installed, and each test chooses whether free space is
 * reported.
 */
package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	/** The guide's first run up to the unzip screen, past the SD-card question. */
	Child<UnzipActivity> firstRunUnzip(ActivityController<GuideActivity> guide) throws Exception {
		// Two seconds of main-thread time let the guide start the unzip screen, which open then
		// takes over.
		guide.setup();
		idleFor(2000);
		Child<UnzipActivity> unzip = open(guide, UnzipActivity.class);
		// The positive answer to the SD-card question, where installed() picks the negative.
		click(AlertDialog.BUTTON_POSITIVE);
		idleFor(500);
		return unzip;
	}

	@Test
	public void unzipNeedsFreeSpace() throws Exception {
		ActivityController<GuideActivity> guide = launcher();
		// No free space is registered for the files folder here, so the unzip stops at Memory
		// Full.
		placeExpansion(guide.get());
		Child<UnzipActivity> unzip = firstRunUnzip(guide);
		assertEquals("Memory Full", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(unzip.get().isFinishing());
		// The extra defaults to true in this call, so only an explicit false passes.
		assertFalse(shadowOf(unzip.get()).getResultIntent().getBooleanExtra("success", true));
	}

	@Test
	public void aBrokenArchiveOrAnEntryThatCantBeWrittenIsAnError() throws Exception {
		for (boolean broken : new boolean[] { true, false }) {
			ActivityController<GuideActivity> guide = launcher();
			placeExpansion(guide.get());
			if (broken) {
				// Cutting the file to half its length leaves the zip unreadable part way through.
				RandomAccessFile obb = new RandomAccessFile(guide.get().getExpansionPath(), "rw");
				obb.setLength(obb.length() / 2);
				obb.close();
			} else { // the unzip makes no folder below html, images and shared
				ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(guide.get().getExpansionPath()));
				obb.putNextEntry(new ZipEntry("html/more/Extra.html"));
				obb.write("<h1>Extra</h1>".getBytes());
				obb.close();
			}
			freeSpace(guide.get().getExternalFilesDir(null));
			Child<UnzipActivity> unzip = firstRunUnzip(guide);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertTrue(dialogMessage().startsWith("There was an error initializing the data."));
			// Neither failure may record a version.
			assertEquals(0, guide.get().getSharedPreferences(GuideActivity.PREFS, 0).getInt("version", 0));
			click(AlertDialog.BUTTON_NEUTRAL);
			assertFalse(shadowOf(unzip.get()).getResultIntent().getBooleanExtra("success", true));
		}
	}

	@Test
	public void anUnmountedCardIsNoSdPath() {
		Context unmounted = new ContextWrapper(context()) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				// The second volume is null, as for a card that is not mounted.
				return new File[] { new File("/storage/emulated/0/Android/data/files"), null };
			}
		};
		assertEquals("", new Common(unmounted).getSdPath());
	}

	/** A screen that half covers this one pauses and resumes it; when it stops, no wake lock it took stays held. */
	static void resumeTwiceThenStop(ActivityController<? extends Activity> screen) {
		// The lock from the first resume is kept, since the second resume may take a new one; both
		// must be released after stop.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		screen.pause().resume();
		screen.pause().stop();
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theInstallScreensLetTheDeviceSleepWhenTheyStop() throws Exception {
		ActivityController<GuideActivity> guide = launcher();
		placeExpansion(guide.get());
		resumeTwiceThenStop(firstRunUnzip(guide).controller);
		guide = installed();
		// The download screen is opened directly here, once the guide is installed.
		guide.get().showDownload();
		resumeTwiceThenStop(open(guide, DownloadActivity.class).controller);
	}

	@Test
	public void theUpdateLinkDownloadsTheGuideAgain() throws Exception {
		startStub();
		ActivityController<GuideActivity> guide = installed();
		Common common = new Common(guide.get());
		// A page is deleted so that seeing it again proves the download wrote the content anew.
		new File(common.getHtmlDirectory(), "Toronto.html").delete();
		tap(guide.get().browser, "update://#");
		Child<DownloadActivity> download = open(guide, DownloadActivity.class);
		download.get().findViewById(R.id.download_button).performClick();
		waitFor(() -> download.get().isFinishing());
		download.back();
		// No database file is left at that path after the download, and the deleted Toronto page
		// opens again with page id 3.
		assertFalse(common.getDatabaseFile().exists());
		assertTrue(page(guide.get()).contains("<h1>North America</h1>"));
		tap(guide.get().browser, "file:///Toronto");
		assertTrue(page(guide.get()).contains("<h1>Toronto</h1>"));
		assertEquals(3, guide.get().getSharedPreferences(GuideActivity.PREFS, 0).getInt("pageid", 0));
	}

	@Test
	public void cancelWhileTheDatabaseDownloadsKeepsTheGuide() throws Exception {
		startStub();
		ActivityController<GuideActivity> guide = installed();
		guide.get().showDownload();
		Child<DownloadActivity> download = open(guide, DownloadActivity.class);
		download.get().findViewById(R.id.download_button).performClick();
		// The progress dialog's positive button cancels the download while it runs.
		download.get().mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + 1500;
		// Waiting 1.5 s of wall time gives the worker time to stop; afterwards the guide's files
		// must still be there and the button usable again.
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(download.get().mProgressDialog);
		assertTrue(download.get().findViewById(R.id.download_button).isEnabled());
		assertTrue(new File(new Common(guide.get()).getHtmlDirectory(), "Toronto.html").exists());
	}

	@Test
	public void downloadNeedsANetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the download screen warns as soon as it opens, before any button
		// is pressed.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<GuideActivity> guide = installed();
		guide.get().showDownload();
		open(guide, DownloadActivity.class);
		assertEquals("Network Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aFailedDownloadEndsInDownloadError() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		guide.get().showDownload();
		Child<DownloadActivity> download = open(guide, DownloadActivity.class);
		// Binding a port and closing it leaves one that refuses connections, so every request
		// through the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setProxyPort(closed.getLocalPort());
		try {
			download.get().findViewById(R.id.download_button).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Download Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			// The stub proxy comes back even when the wait times out, so later tests still reach
			// it.
			startStub();
		}
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(download.get().isFinishing());
	}

	@Test
	public void aContentFileThatCantBeFetchedIsRetriedThenEndsInOneDownloadError() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", x -> {
			// Requests to any host reach this server through the proxy setting. data.txt lists a
			// database and one content file, gone.zip, which always gets 404; every other path
			// gets a small body.
			String base = "http://www.guideapps.example/travel-guide/data/";
			String path = x.getRequestURI().getPath();
			byte[] body = (path.endsWith("data.txt") ? "{\"database\":\"" + base + "db.sqlite\",\"version\":14,\"size\":1,"
					+ "\"files\":[\"" + base + "gone.zip\"]}" : "db").getBytes();
			if (path.endsWith("gone.zip")) tries.incrementAndGet();
			x.sendResponseHeaders(path.endsWith("gone.zip") ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		site.start();
		List<Throwable> escaped = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from the app's worker threads are collected instead of printed, so the test
		// can require that none escaped.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> escaped.add(e));
		ActivityController<GuideActivity> guide = installed();
		guide.get().showDownload();
		Child<DownloadActivity> download = open(guide, DownloadActivity.class);
		setProxyPort(site.getAddress().getPort());
		try {
			download.get().findViewById(R.id.download_button).performClick();
			// idle runs only tasks already due and does not move the clock; the loop ends once the
			// progress dialog is cleared, or after 20000 passes.
			for (int i = 0; i < 20000 && download.get().mProgressDialog != null; i++) { // each retry, no time lost
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(1);
			}
			idleFor(1000);
		} finally {
			site.stop(0);
			startStub();
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// gone.zip is asked for exactly kErrorLimit times, and the failures end in a single
		// Download Error, not one per try.
		assertEquals(download.get().kErrorLimit, tries.get());
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> "Download Error".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
		assertEquals(List.of(), escaped);
	}
}
