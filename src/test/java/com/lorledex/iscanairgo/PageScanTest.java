/*
 * Robolectric test showing that PageScan's status line reflects whether the phone is on the
 * scanner's Wi-Fi when the page is launched.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageScanTest {

	@Test
	public void startScreenShowsWhetherThePhoneIsOnTheScannersWifi() {
		ActivityController<PageScan> off = Host.launch();
		assertEquals("Wi-Fi disconnected", status(off.get()));
		// Off the scanner's Wi-Fi, PageScan also raises an alert dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The first page is stopped before a second one is launched in the same application.
		off.pause().stop();

		// A fresh launch after joining is what shows the connected status.
		Host.joinScannerWifi();
		ActivityController<PageScan> on = Host.launch();
		assertEquals("Wi-Fi connected", status(on.get()));
		on.pause().stop();
	}

	private static String status(PageScan page) {
		return ((TextView) page.findViewById(R.id.textView_status)).getText().toString();
	}
}
