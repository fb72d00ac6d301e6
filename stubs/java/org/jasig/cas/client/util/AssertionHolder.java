package org.jasig.cas.client.util;

import org.jasig.cas.client.validation.Assertion;

/**
 * Stand-in for the CAS client's holder of the current thread's {@link Assertion} (stubs/, not shipped
 * in the jar): only the members that the project calls.
 */
public final class AssertionHolder {

	private static final ThreadLocal<Assertion> threadLocal = new ThreadLocal<Assertion>();

	private AssertionHolder() {
	}

	public static void setAssertion(final Assertion assertion) {
		threadLocal.set(assertion);
	}

	public static void clear() {
		threadLocal.set(null);
	}
}
