/*
 * Robolectric tests of calibration, driven from PageScan's menu through PageCalibrate against
 * ScannerStandIn listening on port 23. Each case starts the scanner before the click, because the
 * click only records an SpiIS intent, and Host.runSpiIS then runs that intent against whatever is
 * listening at that moment. m_server and RealSleepSystemClock.REAL_SLEEP are shared with
 * ScannerTestBase, which closes the one and resets the other after each test. Within a test, every
 * listener must be closed before port 23 is bound again.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class CalibrateTest extends ScannerTestBase {

	/** PageScan on the scanner's Wi-Fi, its menu's Calibrate, then PageCalibrate's Calibrate button. */
	private static PageCalibrate calibrateFromPageScan() {
		Host.joinScannerWifi();
		// The Wi-Fi is joined before the launch because StorageTest shows that PageScan's
		// Calibrate item is enabled only on the scanner's Wi-Fi.
		shadowOf(Host.launch().get()).clickMenuItem(R.id.menu_calibrate);
		PageCalibrate page = Host.open(PageCalibrate.class);
		page.findViewById(R.id.button_calibrate).performClick();
		return page;
	}

	@Test
	public void calibrationEndsWithTheDoneToastOnPageScan() throws IOException {
		// A null sheet is enough here, since ScannerStandIn answers the calibrate command from its
		// state alone.
		m_server = Host.startScanner(null, "ready");
		calibrateFromPageScan();
		Host.runSpiIS();
		assertEquals(Host.app().getString(R.string.msg_Calibrate_Done), ShadowToast.getTextOfLatestToast());
		Host.next(PageScan.class);
	}

	/**
	 * The real sleeps, such as ScannerStandIn's 2 s between "calgo" and its final packet, make
	 * this test slow. If it overruns, RealSleepSystemClock turns the timeout's interrupt into a
	 * failure instead of an endless wait.
	 */
	@Test(timeout = 120000)
	public void calibrationFailuresKeepThePageUnlessThePowerIsOff() throws IOException {
		// Battery low; Back does nothing while calibrating.
		m_server = Host.startScanner(null, "battlow");
		PageCalibrate page = calibrateFromPageScan();
		page.onBackPressed();
		assertFalse(page.isFinishing());
		Host.runSpiIS();
		assertEquals(page.getString(R.string.msg_Battery_Low), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		// Battery low starts no other page, so the user stays on PageCalibrate and can retry.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertTrue(page.findViewById(R.id.button_calibrate).isEnabled());
		assertTrue(page.findViewById(R.id.button_cancel_calibrate).isEnabled());
		// Freeing port 23 makes the next click find no listener, which gives the connect-failed
		// case.
		m_server.close();

		// No scanner listening.
		page.findViewById(R.id.button_calibrate).performClick();
		Host.runSpiIS();
		assertEquals(page.getString(R.string.msg_Connect_Failed), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());

		// A scanner that takes the command and never answers: Spicall stops waiting after 30 s, on
		// Robolectric's own clock.
		m_server = new ServerSocket(ScannerStandIn.PORT);
		// In fake mode the 30 s wait only moves Robolectric's clock, so the case takes no real
		// half-minute.
		RealSleepSystemClock.REAL_SLEEP = false;
		page.findViewById(R.id.button_calibrate).performClick();
		Host.runSpiIS();
		assertTrue(page.findViewById(R.id.button_calibrate).isEnabled());
		assertFalse(page.isFinishing());
		RealSleepSystemClock.REAL_SLEEP = true;
		// The port must be free before startScanner binds it again below.
		m_server.close();

		// The scanner switches itself off.
		m_server = Host.startScanner(null, "poweroff");
		page.findViewById(R.id.button_calibrate).performClick();
		Host.runSpiIS();
		assertEquals(page.getString(R.string.msg_Calibrate_Power_Off), ShadowToast.getTextOfLatestToast());
		// Power-off is the one failure that leaves PageCalibrate: PageScan is the next page
		// started.
		Host.next(PageScan.class);
	}
}
