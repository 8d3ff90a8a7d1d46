/*
 * Static helpers that every Robolectric test chains in order: join the Wi-Fi, launch PageScan,
 * click, then take the page or service the app started. Under Robolectric, started activities and
 * services are only recorded. next and open pop the recorded activity intents one at a time.
 * handleNextIntent pops the recorded service intent and runs SpiIS right on the test thread, and
 * deliver then plays the replies that SpiIS posted to the main looper. All of this state lives in
 * the application that Robolectric makes anew for each test.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ScannerStandIn;

/** The host's part under Robolectric: the Wi-Fi, the storage, the launcher, the pages and the service the app starts. */
class Host {

	static void joinScannerWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// PageScanTest shows that this SSID makes PageScan report "Wi-Fi connected".
		shadowOf(info).setSSID("DIRECT-ab_iScanAirGo");
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
	}

	/** The pictures folder that MTSWStorage makes on the phone's external storage. */
	static String phonePictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/iScanAirGo";
	}

	/** Free space for a pictures folder, in MB (blocks of 4096 bytes). */
	static void freeSpace(String pictures, int megabytes) {
		// Stats are registered per path, so the path must match the one StatFs is asked about. For
		// example, 5 MB gives 1280 blocks, which is 5,242,880 bytes, registered as total, free and
		// available alike.
		ShadowStatFs.registerStats(pictures, megabytes * 256, megabytes * 256, megabytes * 256);
	}

	/** PageScan as the launcher starts it, from the manifest's MAIN/LAUNCHER activity. */
	@SuppressWarnings("unchecked")
	static ActivityController<PageScan> launch() {
		// The launch intent names the manifest's MAIN/LAUNCHER activity. The cast assumes that
		// activity is PageScan, and setup() runs it through create, start and resume.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		try {
			return Robolectric.buildActivity((Class<PageScan>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			// A missing class becomes a test failure rather than a checked exception that every
			// caller would have to declare.
			throw new AssertionError(e);
		}
	}

	/** The next page the app started, which must be the given one. */
	static Intent next(Class<? extends Activity> page) {
		// The intent is consumed, so each started page can be checked only once, in the order the
		// app started them.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Builds the page from the exact intent the app started, so the page receives that intent's
	 * extras.
	 */
	static <T extends Activity> T open(Class<T> page) {
		return Robolectric.buildActivity(page, next(page)).setup().get();
	}

	/** Runs SpiIS for the next intent the app started, then delivers its replies on the main thread. */
	static void runSpiIS() {
		handleNextIntent();
		deliver();
	}

	/** Runs what waits in the main thread's queue. */
	static void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs SpiIS for the next intent the app started; its replies wait in the main thread's queue. */
	static void handleNextIntent() {
		Intent intent = shadowOf(app()).getNextStartedService();
		// onHandleIntent runs on the test thread, not on an IntentService worker thread. SpiIS's
		// socket talk and sleeps therefore finish before this returns. create() runs the service's
		// onCreate first.
		Robolectric.buildIntentService(SpiIS.class, intent).create().get().onHandleIntent(intent);
	}

	/** The stand-in scanner on port 23, with a sheet or none, until the returned socket is closed. */
	static ServerSocket startScanner(byte[] jpeg, String state) throws IOException {
		// The port is bound before the thread starts, so a connect made right after this returns
		// already finds a listener. Binding fails if an earlier server on port 23 is still open.
		ServerSocket server = new ServerSocket(ScannerStandIn.PORT);
		ScannerStandIn scanner = new ScannerStandIn(jpeg, state);
		// The thread ends once the socket is closed, because serve loops only while the socket is
		// open.
		new Thread(() -> scanner.serve(server)).start();
		return server;
	}

	/** A JPEG sheet, red with a blue band at the bottom. */
	static byte[] sheet() throws IOException {
		// The sheet is 400 by 700 with the blue band on rows 600 to 699. ScanTest uses this layout
		// to check which way the preview runs.
		BufferedImage image = new BufferedImage(400, 700, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 400, 600);
		g.setColor(Color.BLUE);
		g.fillRect(0, 600, 400, 100);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
