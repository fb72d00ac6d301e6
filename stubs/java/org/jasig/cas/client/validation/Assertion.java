package org.jasig.cas.client.validation;

import java.io.Serializable;
import java.security.Principal;

/**
 * Stand-in for the CAS client's assertion (stubs/, not shipped in the jar): who signed in, and the
 * service ticket they signed in with, which the permission web service asks for again.
 */
public class Assertion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String principalName;

	private final String mySt;

	public Assertion(final String principalName, final String mySt) {
		this.principalName = principalName;
		this.mySt = mySt;
	}

	public Principal getPrincipal() {
		return new Principal() {
			public String getName() {
				return principalName;
			}
		};
	}

	/** The service ticket the user signed in with */
	public String getMySt() {
		return mySt;
	}
}
