package com.drametia.taxibu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.FileUtils;
import com.drametia.taxibu.common.utils.TaxiLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.TaxiBackend;

/** The services beside the screens, against the backend stand-in on a free loopback port. */
@RunWith(TaxiTestRunner.class)
public class BackgroundServicesTest {

	private static final String PASSENGER = "905321112233";
	private TaxiBackend backend;
	private ApplicationGlobalData app;

	@Before
	public void startBackend() throws Exception {
		backend = TaxiBackend.start(0, 0);
		backend.pointAppHere();
		app = (ApplicationGlobalData) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setMsisdn(PASSENGER);
		app.setUser(user);
	}

	@After
	public void stopBackend() throws Exception {
		PocEngine.getInstance().closeWebSocketClient();
		backend.shutdown();
	}

	/** Waits up to 10 s for the condition while the main looper runs what the network threads post. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	private static boolean connected() {
		return PocEngine.getInstance().getWebSocketClient().isConnected();
	}

	@Test
	public void anErrorIsLoggedAndReportedToTheBackend() throws Exception {
		await(BackgroundServicesTest::connected);
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			TaxiLogger.logError(app, "Test", new IllegalStateException("meter broke"));
			// the stand-in's console shows what it took: t 50 from the user, the message and the stack
			await(() -> console.toString().contains(
					"t 50 from " + PASSENGER + ": meter broke java.lang.IllegalStateException: meter broke"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void aPictureSentThroughFileUtilsComesBackByItsId() throws Exception {
		Robolectric.buildService(ResponseProcessor.class).create().startCommand(0, 1);
		await(BackgroundServicesTest::connected);
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileUtils.sendImageToServer(PASSENGER, picture);

		// the user's details, as the login asks for them (ac 12), carry the picture's id once stored
		final CommunicationRequest details = new CommunicationRequest();
		details.setT(16);
		details.setActivity(12);
		details.setMsisdn(PASSENGER);
		await(() -> {
			new CommunicationChannelSyncTask().executeCommunicationRequest(details);
			Thread.sleep(100);
			return app.getUser_2().getImageId() != null;
		});
		InputStream in = FileUtils.createImageUrlFromUUID(app.getUser_2().getImageId()).openStream();
		Bitmap back = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(8, back.getWidth());
		assertEquals(6, back.getHeight());
		int pixel = back.getPixel(4, 3);
		assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
	}
}
