package com.garlato.instant;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.FeedbackServer;

/**
 * Robolectric's runner, with the replacement server started once and kept out of the sandbox
 * with httpclient 4.5 (android-all's legacy org.apache.http classes would clash with it).
 */
public class InstantTestRunner extends RobolectricTestRunner {

	public InstantTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			// Each test class builds a runner, but start() returns at once when the server is
			// already up, so only one server ever runs.
			FeedbackServer.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Leaving both packages to the outer class loader lets tests read the same FeedbackServer
		// statics that the server writes. It also keeps android-all's org.apache.http copies from
		// shadowing httpclient 4.5.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.build();
	}
}
