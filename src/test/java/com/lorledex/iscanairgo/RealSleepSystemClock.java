/*
 * Robolectric shadow that tests switch on with @Config(shadows = RealSleepSystemClock.class); it
 * replaces SystemClock.sleep in the app's code. REAL_SLEEP is a static shared by every test in the
 * JVM, so ScannerTestBase puts it back to true after each test.
 */
package com.lorledex.iscanairgo;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * SystemClock.sleep that waits for real, then moves Robolectric's clock by the same time, so that
 * Spicall's waits give the stand-in scanner time to answer.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	/** False keeps Robolectric's own sleep, which only moves the clock. */
	static boolean REAL_SLEEP = true;

	/**
	 * Both modes end by advancing Robolectric's clock. A 1000 ms sleep thus moves SystemClock's
	 * time by 1000 ms whether or not real time passed.
	 */
	@Implementation
	protected static void sleep(long millis) {
		try {
			if (REAL_SLEEP) {
				Thread.sleep(millis);
			} else if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		} catch (InterruptedException e) {
			// Robolectric interrupts a test that runs past its @Test timeout; a wait that never
			// ends then fails it.
			throw new AssertionError("interrupted while waiting", e);
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}
}
