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
 * as every phone has, and the push library's process-wide setup of an earlier test is undone
 * before the application starts again.
 */
public class TaxiTestRunner extends RobolectricTestRunner {

	private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

	public TaxiTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Class<?> parse = sandbox.bootstrappedClass(Class.forName("com.parse.Parse"));
		if ((Boolean) ReflectionHelpers.callStaticMethod(parse, "isInitialized")) {
			Object corePlugins = ReflectionHelpers.callStaticMethod(
					sandbox.bootstrappedClass(Class.forName("com.parse.ParseCorePlugins")), "getInstance");
			ReflectionHelpers.callInstanceMethod(corePlugins, "reset");
			ReflectionHelpers.callStaticMethod(sandbox.bootstrappedClass(Class.forName("com.parse.ParsePlugins")), "reset");
		}
		Class<?> secure = sandbox.bootstrappedClass(ShadowSettings.ShadowSecure.class);
		Map<String, Optional<String>> settings = ReflectionHelpers.getStaticField(secure, "dataMap");
		settings.put("android_id", Optional.of(DEVICE_ID));
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
