/*
 * Robolectric tests of the storage choice between the phone and an SD card. @Before builds, in a
 * temporary folder, "sdcard0" as the external storage and "sdcard1" beside it, and gives both
 * pictures paths 100 MB. The tests then check PageScan's storage dialog and icon, the .cfg marker
 * files in the cache directory, and the pictures path handed to PagePreview. Each launch of
 * PageScan is a fresh page, which is how the saved choice is seen to carry over.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends ScannerTestBase {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private String m_cardPictures;

	/** A phone with an SD card: MTSWStorage finds "sdcard1" beside the external storage "sdcard0". */
	@Before
	public void insertCard() throws IOException {
		// The folder is created but the Pictures/iScanAirGo_SD path below it is not; the path is
		// only registered with StatFs.
		m_cardPictures = m_tmp.newFolder("sdcard1") + "/Pictures/iScanAirGo_SD";
		// This must come before freeSpace(Host.phonePictures()), because that path is built from
		// the external storage directory.
		ShadowEnvironment.setExternalStorageDirectory(m_tmp.newFolder("sdcard0").toPath());
		Host.freeSpace(Host.phonePictures(), 100);
		Host.freeSpace(m_cardPictures, 100);
	}

	@Test
	public void scansGoToTheCardChosenFromTheMenu() throws IOException {
		Host.joinScannerWifi();
		ActivityController<PageScan> scan = Host.launch();
		shadowOf(scan.get()).clickMenuItem(R.id.menu_storage);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The two rows are the phone and the card, and row 1 is the card.
		assertEquals(2, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertIcon(scan.get(), R.drawable.ic_card);
		// The choice is kept as exactly one marker file in the cache directory.
		assertTrue(marker("ExternalSDCard.cfg").exists());
		assertFalse(marker("ExternalStorage.cfg").exists());
		scan.pause().stop();

		m_server = Host.startScanner(null, "ready");
		// A new PageScan reads the saved choice. runSpiIS then runs the connect test, after which
		// PagePreview must receive the card's pictures path.
		Host.launch().get().findViewById(R.id.button_scan).performClick();
		Host.runSpiIS();
		assertEquals(m_cardPictures, Host.next(PagePreview.class).getStringExtra("STORAGE_PICTURES_PATH"));
	}

	@Test
	public void theChoiceFollowsTheStoragePresentAndItsSpace() throws IOException {
		// Too little space on the phone with a card: the choice moves to the card, no scan starts.
		Host.freeSpace(Host.phonePictures(), 5);
		Host.joinScannerWifi();
		ActivityController<PageScan> scan = Host.launch();
		scan.get().findViewById(R.id.button_scan).performClick();
		// Both messages appear in one toast, joined by a newline.
		assertEquals(scan.get().getString(R.string.msg_No_Storage_Space) + "\n" + scan.get().getString(R.string.msg_Change2ExternalSD), ShadowToast.getTextOfLatestToast());
		assertIcon(scan.get(), R.drawable.ic_card);
		assertTrue(marker("ExternalSDCard.cfg").exists());
		// No service is started, so not even the connect test runs.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(scan.get().findViewById(R.id.button_scan).isEnabled());
		scan.pause().stop();

		// The card is gone: the saved SD-card choice falls back to the phone's storage, the only
		// row that a tap on the icon offers.
		ShadowEnvironment.setExternalStorageDirectory(m_tmp.newFolder("phone").toPath());
		scan = Host.launch();
		assertIcon(scan.get(), R.drawable.ic_internal);
		assertTrue(marker("ExternalStorage.cfg").exists());
		assertFalse(marker("ExternalSDCard.cfg").exists());
		scan.get().findViewById(R.id.imageView_storage).performClick();
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		scan.pause().stop();
	}

	@Test
	public void storageAndCalibrateNeedTheScannersWifi() {
		ActivityController<PageScan> scan = Host.launch();
		assertMenu(scan.get(), false);
		scan.pause().stop();

		Host.joinScannerWifi();
		scan = Host.launch();
		assertMenu(scan.get(), true);
		scan.pause().stop();
	}

	private static void assertMenu(PageScan page, boolean bConnected) {
		// The menu is built and prepared by hand, because the enabled state is set in
		// onPrepareOptionsMenu.
		Menu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		assertEquals(bConnected, menu.findItem(R.id.menu_storage).isEnabled());
		assertEquals(bConnected, menu.findItem(R.id.menu_calibrate).isEnabled());
		assertTrue(menu.findItem(R.id.menu_about).isEnabled());
	}

	private static void assertIcon(PageScan page, int drawable) {
		ImageView icon = (ImageView) page.findViewById(R.id.imageView_storage);
		// getCreatedFromResId tells which drawable resource the icon was made from.
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private static File marker(String name) {
		return new File(Host.app().getCacheDir(), name);
	}
}
