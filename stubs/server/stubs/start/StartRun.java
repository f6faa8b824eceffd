package stubs.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.drametia.taxibu.TaxiTestRunner;
import com.drametia.taxibu.common.poc.PocEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.TaxiBackend;

/**
 * The start that StartApp runs (not a test): the app on the Robolectric device, opened from its
 * launcher activity against the backend stand-in on loopback; prints the screen it reaches and
 * what that screen shows.
 */
@RunWith(TaxiTestRunner.class)
public class StartRun {

	@Test
	public void start() throws Exception {
		TaxiBackend backend = TaxiBackend.start(0, 0);
		try {
			backend.pointAppHere();
			Intent launcher = AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
			Intent next = AppDriver.launch();
			Activity screen = AppDriver.open(next);
			System.out.println("Started " + launcher.getComponent().getClassName() + " against the backend stand-in on 127.0.0.1:"
					+ backend.getPort() + "; it opened " + screen.getClass().getSimpleName() + ", which shows:");
			for (String text : AppDriver.texts(screen.findViewById(android.R.id.content))) {
				System.out.println("  " + text);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
					System.out.println("  [dialog] " + text);
				}
			}
		} finally {
			PocEngine.getInstance().closeWebSocketClient();
			backend.shutdown();
		}
	}
}
