/*
 * JUnit base for tests that start ScannerStandIn. After every test, even a failed one, it closes
 * the listener on port 23 and restores real sleeps. Without this, the next test could neither bind
 * the port nor count on real waits.
 */
package com.lorledex.iscanairgo;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;

/** Closes the stand-in scanner a test started in m_server and puts back real sleeps. */
abstract class ScannerTestBase {

	/**
	 * Null when the test started no scanner. Tests that reassign it close the earlier socket
	 * themselves first.
	 */
	ServerSocket m_server;

	@After
	public void stopScanner() throws IOException {
		RealSleepSystemClock.REAL_SLEEP = true;
		if (m_server != null) {
			m_server.close();
		}
	}
}
