/*
 * Unit checks of TaxiUtils distance and number formatting, of User equality, and of FileUtils
 * image upload, run under TaxiTestRunner so Android classes can be used. The upload test swaps the
 * process-wide default uncaught-exception handler and restores it in finally, so no other test
 * inherits its capture list.
 */
package com.drametia.taxibu.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(TaxiTestRunner.class)
public class UtilsTest {

	@Test
	public void nearlyIdenticalPointsAreAboutNoDistanceApart() {
		// Points only 1e-7 degrees of longitude apart must come out within 0.001 of zero, whatever
		// unit distance returns.
		assertEquals(0, TaxiUtils.distance(40.011, 49.8, 40.011, 49.8000001), 0.001);
	}

	@Test
	public void aRussianNumberWithItsTrunkEightKeepsItsOwnCountryCode() {
		assertEquals("79161234567", TaxiUtils.getMsisdnWithCountryCode("90", "+789161234567"));
	}

	@Test
	public void usersWithTheSameNumberAreOneInAHashSet() {
		User first = new User();
		first.setMsisdn("905321112233");
		User second = new User();
		second.setMsisdn("905321112233");
		// Two separate User objects that share only the msisdn collapse to one set entry, so
		// User's equals and hashCode must both depend on the number.
		assertEquals(1, new HashSet<User>(Arrays.asList(first, second)).size());
	}

	@Test
	public void aMissingImageFileIsNotSentAndStopsNoThread() throws Exception {
		// as on a device, a file that cannot be read decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Copy-on-write because the handler may add from another thread while this thread reads
		// the list.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg");
			FileUtils.sendImageToServer("905321112233", missing.getPath());
			// Gives any thread that sendImageToServer started up to 40 × 50 ms = 2 s to fail, and
			// stops early at the first captured crash.
			for (int i = 0; i < 40 && crashes.isEmpty(); i++) {
				Thread.sleep(50);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertTrue(crashes.isEmpty());
	}
}
