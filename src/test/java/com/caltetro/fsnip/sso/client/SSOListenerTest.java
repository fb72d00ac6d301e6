/*
 * Starts SSOListener without a servlet context and checks the merged settings: a base key, a key
 * only the ext file sets, keys the env file overrides, and ssoLayer reaching the system
 * properties.
 */
package com.caltetro.fsnip.sso.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.caltetro.fsnip.sso.client.util.SSOPropertyUtils;

public class SSOListenerTest {

	/** Settings load from sso.properties, then sso-ext.properties, then sso-<ENV>.properties; sys.* keys become system properties */
	@Test
	public void loadsLayeredPropertiesAtStartUp() {
		new SSOListener().contextInitialized(null);
		assertEquals(".*/logout", SSOPropertyUtils.get("uri.pattern.logout"));
		assertEquals("ext", SSOPropertyUtils.get("extOnly"));
		assertEquals("env", SSOPropertyUtils.get("layer"));
		assertEquals("env", SSOPropertyUtils.get("ssoLayer"));
		assertEquals("env", System.getProperty("ssoLayer"));
	}
}
