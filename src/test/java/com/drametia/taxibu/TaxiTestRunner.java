/*
 * Extends Robolectric's runner so that each test's sandbox is reset before the parent's beforeTest
 * starts the application. It resets Parse's plugin registries if Parse was set up, closes and
 * drops the PocEngine instance, nulls the listed singleton fields and writes a fixed android_id
 * into the secure settings. Every lookup goes through sandbox.bootstrappedClass, so the sandbox's
 * instrumented copies of these classes are changed, not the copies the runner itself loaded.
 */
package com.drametia.taxibu;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's device for one process start per test: the device has an ANDROID_ID,
 * as every phone has, and what an earlier test left in process-wide statics (the push library's
 * setup, the app's singletons and its open web socket) is undone before the application starts
 * again, as a new process would have it.
 */
public class TaxiTestRunner extends RobolectricTestRunner {

	/** The app's lazily made singletons, each a class and its static field. */
	private static final String[][] SINGLETONS = {
			{ "com.drametia.taxibu.common.poc.PersistanceInterface", "instance" },
			{ "com.drametia.taxibu.common.utils.TaxiLocationListener", "me" },
			{ "com.drametia.taxibu.common.utils.TaxiLocationProvider", "me" },
			{ "com.drametia.taxibu.common.utils.TaxiLocationHolder", "me" },
			{ "com.drametia.taxibu.common.utils.TaxiLocationUpdater", "user" },
			{ "com.drametia.taxibu.common.gcm.GcmSender", "me" } };

	/**
	 * UUID hex without dashes has 32 digits; the first 16 are kept, made once per class load, so
	 * every test in a run sees the same ANDROID_ID.
	 */
	private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

	public TaxiTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Class<?> parse = sandbox.bootstrappedClass(Class.forName("com.parse.Parse"));
		// The reset runs only when Parse.isInitialized returns true, so a test that never set
		// Parse up is left alone.
		if ((Boolean) ReflectionHelpers.callStaticMethod(parse, "isInitialized")) {
			Object corePlugins = ReflectionHelpers.callStaticMethod(
					sandbox.bootstrappedClass(Class.forName("com.parse.ParseCorePlugins")), "getInstance");
			ReflectionHelpers.callInstanceMethod(corePlugins, "reset");
			ReflectionHelpers.callStaticMethod(sandbox.bootstrappedClass(Class.forName("com.parse.ParsePlugins")), "reset");
		}
		Class<?> engine = sandbox.bootstrappedClass(Class.forName("com.drametia.taxibu.common.poc.PocEngine"));
		Object oldEngine = ReflectionHelpers.getStaticField(engine, "me");
		if (oldEngine != null) {
			// The socket is closed before the field is cleared, so the earlier test's connection
			// is not left open behind a dropped reference.
			ReflectionHelpers.callInstanceMethod(oldEngine, "closeWebSocketClient");
			ReflectionHelpers.setStaticField(engine, "me", null);
		}
		for (String[] singleton : SINGLETONS) {
			// Each row is a class name, then its static field; a class that cannot be found makes
			// Class.forName throw, and the test fails before it starts.
			ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(Class.forName(singleton[0])), singleton[1], null);
		}
		Class<?> secure = sandbox.bootstrappedClass(ShadowSettings.ShadowSecure.class);
		// ShadowSecure keeps secure settings in this static map, and the value is put there before
		// super.beforeTest so it is already set when the application is created.
		Map<String, Optional<String>> settings = ReflectionHelpers.getStaticField(secure, "dataMap");
		settings.put("android_id", Optional.of(DEVICE_ID));
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
