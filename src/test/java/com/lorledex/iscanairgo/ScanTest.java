/*
 * Robolectric tests of a scan end to end. PageScan's Scan button triggers a connect test through
 * SpiIS, then PagePreview records the scan intent. SpiIS fetches the preview and the JPEG from
 * ScannerStandIn, and PageSave saves or deletes the result. The error cases run in one method in
 * sequence, so each case must close its listener or reuse it, and must stop its pages before the
 * next launch. m_server and REAL_SLEEP are reset by ScannerTestBase.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class ScanTest extends ScannerTestBase {

	/** PageScan on the scanner's Wi-Fi, Scan, the connect test, then PagePreview, which starts the scan. */
	private static void openPagePreviewFromPageScan() {
		Host.joinScannerWifi();
		// 100 MB is enough; StorageTest shows that 5 MB on the phone stops the scan.
		Host.freeSpace(Host.phonePictures(), 100);
		Host.launch().get().findViewById(R.id.button_scan).performClick();
		// This runs the connect test, which ScannerStandIn sees as a connection with no command,
		// and it then starts PagePreview.
		Host.runSpiIS();
		// Opening PagePreview records the scan intent; that intent is run later by
		// handleNextIntent.
		Host.open(PagePreview.class);
	}

	@Test
	public void scanGoesFromPageScanToPageSave() throws Exception {
		byte[] jpeg = Host.sheet();
		m_server = Host.startScanner(jpeg, "ready");
		openPagePreviewFromPageScan();
		// The replies are held back so the preview file can be checked before they move the app on
		// to PageSave.
		Host.handleNextIntent();

		// The last preview follows the scan: BMP rows run bottom-up in BGR, the newest (the
		// sheet's blue band) at the bottom, the oldest shown (red) at the top.
		byte[] preview = Files.readAllBytes(new File(Host.phonePictures(), "h410wPreview.bmp").toPath());
		// A 24-bit BMP has a 54-byte header (14 + 40) and stores pixels as B, G, R, so byte 54 is
		// the first pixel of the bottom row. A high B and a low R mean blue.
		assertTrue((preview[54] & 0xFF) > 200 && (preview[56] & 0xFF) < 50);
		// 640 * 3 = 1920 is a multiple of 4, so the rows need no padding and the top row is
		// exactly the last 1920 bytes. ScannerStandIn sends min(1199, 700 * 640 / 400) = 1120
		// rows.
		int top = preview.length - 640 * 3;
		assertTrue((preview[top] & 0xFF) < 50 && (preview[top + 2] & 0xFF) > 200);
		Host.deliver();

		PageSave save = Host.open(PageSave.class);
		// The FILE_NAME extra carries the scanned JPEG's path.
		File scanned = new File(save.getIntent().getStringExtra("FILE_NAME"));
		// The saved bytes must equal the sheet exactly, because ScannerStandIn sends the JPEG
		// unchanged.
		assertArrayEquals(jpeg, Files.readAllBytes(scanned.toPath()));
		// The scan's folder must hold this one file and nothing else.
		assertArrayEquals(new String[] { scanned.getName() }, scanned.getParentFile().list());

		save.findViewById(R.id.button_save).performClick();
		assertEquals(save.getString(R.string.msg_Save_To), ShadowToast.getTextOfLatestToast());
		assertTrue(scanned.exists());
		// The first broadcast must ask the media scanner to index the saved file.
		Intent scanFile = shadowOf(Host.app()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanFile.getAction());
		assertEquals(scanned.getPath(), scanFile.getData().getPath());
		Host.next(PageScan.class);

		// A second PageSave on the same intent tests Cancel on the file just saved.
		save = Robolectric.buildActivity(PageSave.class, save.getIntent()).setup().get();
		save.findViewById(R.id.button_cancel).performClick();
		assertEquals(save.getString(R.string.msg_File_Not_Save), ShadowToast.getTextOfLatestToast());
		// Cancel deletes the file even though the first PageSave kept it.
		assertFalse(scanned.exists());
		Host.next(PageScan.class);
	}

	@Test
	public void scanErrorsAreToldAndLeadBackToPageScan() throws Exception {
		// No scanner listening: the connect test fails and Scan can be pressed again.
		Host.joinScannerWifi();
		Host.freeSpace(Host.phonePictures(), 100);
		ActivityController<PageScan> scan = Host.launch();
		View button = scan.get().findViewById(R.id.button_scan);
		button.performClick();
		Host.runSpiIS();
		assertEquals(scan.get().getString(R.string.msg_Connect_Failed), ShadowToast.getTextOfLatestToast());
		// A failed connect test leaves Scan enabled for another try.
		assertTrue(button.isEnabled());
		// The page is stopped before the next launch in this test.
		scan.pause().stop();

		// No sheet: the scanner answers the preview request with "nodatasend".
		m_server = Host.startScanner(null, "ready");
		openPagePreviewFromPageScan();
		Host.handleNextIntent();
		Host.deliver();
		assertEquals(Host.app().getString(R.string.msg_No_Scan_Data), ShadowToast.getTextOfLatestToast());
		Host.next(PageScan.class);
		// Port 23 is freed before startScanner binds it again.
		m_server.close();

		// The pictures folder is gone before the first preview is written.
		m_server = Host.startScanner(Host.sheet(), "ready");
		openPagePreviewFromPageScan();
		// File.delete removes only an empty folder, so this also shows that nothing has been
		// written there yet.
		assertTrue(new File(Host.phonePictures()).delete());
		Host.handleNextIntent();
		Host.deliver();
		Host.next(PageScan.class);

		// ScanGo is not pressed within Spicall's 15 s, on Robolectric's own clock.
		RealSleepSystemClock.REAL_SLEEP = false;
		openPagePreviewFromPageScan();
		Host.handleNextIntent();
		Host.deliver();
		assertEquals(Host.app().getString(R.string.msg_ScanGo_Timeout), ShadowToast.getTextOfLatestToast());
		Host.next(PageScan.class);
	}
}
