/*
 * One Robolectric test: About, opened from PageScan's menu, shows the manifest's version name, and
 * Back leads on to PageScan.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageAboutTest {

	@Test
	public void aboutShowsTheManifestsVersionAndBackReturnsToPageScan() {
		shadowOf(Host.launch().get()).clickMenuItem(R.id.menu_about);
		PageAbout about = Host.open(PageAbout.class);
		// The whole label is compared, prefix included, so any change to its format fails this
		// check.
		assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.textView_disp_version)).getText().toString());
		about.onBackPressed();
		// Back starts PageScan again rather than only finishing About.
		Host.next(PageScan.class);
	}
}
