package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drametia.taxibu.passenger.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

/**
 * Stands in, under Robolectric, for the parts of a phone that the app leaves to the system and to
 * the user: the home screen that opens the launcher activity, the system that creates the services
 * the app starts (Robolectric only records startService) and the screens it starts, a sound player,
 * and the user's eyes and fingers. The app's network code runs on real threads and posts to the
 * main looper, so every wait idles that looper until its condition holds, within ten seconds.
 */
public class AppDriver {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens the app from its launcher activity, as the home screen does, and returns the screen the
	 * launcher activity goes on to.
	 */
	public static Intent launch() throws Exception {
		// the device plays any sound the app gives it (a click is short)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		return nextScreen();
	}

	/**
	 * Creates the screen an intent names, through its whole start, as the system does.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		startServices();
		return activity;
	}

	/**
	 * Creates and starts each service the app asked for since the last call.
	 */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<Service> service = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The next screen the app started.
	 */
	public static Intent nextScreen() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		startServices();
		return next[0];
	}

	/**
	 * The text of the notification the screen shows, read and closed with its OK button.
	 */
	public static String notice() throws InterruptedException {
		final TextView[] text = new TextView[1];
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			text[0] = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.NotificationExitText) : null;
			return text[0] != null;
		});
		ShadowView.clickOn(ShadowDialog.getLatestDialog().findViewById(R.id.NotificationOkButton));
		return text[0].getText().toString();
	}

	public static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	public static void press(Activity screen, int button) {
		ShadowView.clickOn(screen.findViewById(button));
	}

	/**
	 * The texts a view shows, in layout order: each visible text, or its hint while it is empty.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
