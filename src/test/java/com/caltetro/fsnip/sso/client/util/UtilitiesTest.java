/*
 * Checks SSOClientUtil, AccessUtils, FopUtils and ReportUtils against the SSO server that
 * ExampleWebApp serves under /cas. Some checks go through HTTP requests to the example app, and
 * others call the utilities directly from the test thread. Every test depends on startExample
 * having run first. Tests that change shared state, such as the thread's cached ACL or the
 * application system property, restore it in finally blocks so later tests see the example's
 * settings.
 */
package com.caltetro.fsnip.sso.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caltetro.fsnip.sso.client.ExampleWebApp;
import com.caltetro.fsnip.sso.client.ExampleWebApp.Browser;
import com.caltetro.fsnip.sso.client.vo.PermissionVO;

/** The utilities against the SSO server stand-in, and the example servlet over HTTP */
public class UtilitiesTest {

	/**
	 * ExampleWebApp.start returns at once when another test class has already started the server.
	 */
	@BeforeClass
	public static void startExample() throws Exception {
		ExampleWebApp.start();
	}

	/** App code behind AuthorizationFilter sees the signed-in user; outside a request, nobody */
	@Test
	public void signedInUser() throws Exception {
		// /app/me answers from the ACL cached for alice's session, so these values come from the
		// server's data for alice.
		JSONObject me = JSONObject.fromObject(new Browser().signIn("alice").get("/app/me").body);
		assertEquals(1, me.getJSONObject("user").getInt("userId"));
		assertEquals("Central Lab", me.getJSONObject("user").getString("userOrgName"));
		assertEquals("[1,2]", me.getJSONObject("user").getString("listOfRole"));
		assertEquals("[\"Manage\",\"Tests\"]", me.getString("menu"));
		assertEquals("alice@lab.example", me.getString("email"));
		// On the test thread no request and no ACL exist, so validUser gives null and
		// validateUserHasLogin gives 0 rather than throwing.
		assertNull(SSOClientUtil.validUser(null, null));
		assertEquals(Long.valueOf(0), SSOClientUtil.validateUserHasLogin(null, null));
		// a user without an organisation is incomplete: null, not a half-filled info
		HttpServletRequest noSession = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		// The request is a proxy whose every method returns null. The ACL has an org name but no
		// ACL_USER_ORG, and validUser must still give null for it.
		AccessUtils.cacheAcl(noSession, JSONObject.fromObject("{ACL_USER_ID:4,ACL_USER_NAME:'dave',ACL_REAL_USER_NAME:'Dave',ACL_USER_ORG_NAME:'Lab',ACL_USER_ROLE:'2'}"));
		try {
			assertNull(SSOClientUtil.validUser(null, null));
		} finally {
			// clearAcl runs in finally so dave's ACL cannot leak into later tests on the same
			// thread.
			AccessUtils.clearAcl();
		}
	}

	/** The current request is forwarded from /service on; a URL is sent a query string or a JSON body */
	@Test
	public void sendToSSOService() throws Exception {
		// privilegeCache is read by reflection, and its size is taken before alice signs in, so
		// the checks below are relative to what other tests left in it.
		Field cache = SSOClientUtil.class.getDeclaredField("privilegeCache");
		cache.setAccessible(true);
		int sessions = ((Map<?, ?>) cache.get(null)).size();
		Browser alice = new Browser().signIn("alice");
		// /app/service/user/2 is forwarded to the server's /service/user/2, whose answer is bob's
		// record.
		assertEquals("bob", JSONObject.fromObject(alice.get("/app/service/user/2").body).getJSONObject("user").getString("userName"));
		assertEquals(sessions + 1, ((Map<?, ?>) cache.get(null)).size());
		// Logging out must remove the entry this session added.
		alice.get("/app/logout");
		assertEquals(sessions, ((Map<?, ?>) cache.get(null)).size());
		JSONObject body = new JSONObject();
		body.put("sysName", "LIMS");
		body.put("application", "demo");
		body.put("version", "2.0");
		body.put("permIdentity", "sample.json");
		// A JSONObject is sent as a JSON body; no request parameter carries the fields, so the
		// server reads them from that body.
		String saved = SSOClientUtil.send(SSOClientUtil.getServiceURLOfCurrentCAS() + "/perm/saveFopPerm", SSOClientUtil.POST, body);
		assertTrue(JSONObject.fromObject(saved).getBoolean("status"));
		String query = SSOClientUtil.appendQueryString(SSOClientUtil.getServiceURLOfCurrentCAS() + "/cert/login?", "cert=CERT-BOB", "decipher=1");
		assertEquals("{\"status\":true,\"userName\":\"bob\"}", SSOClientUtil.send(query, SSOClientUtil.GET, (String) null));
		// Parts are joined after ? with &; with no parts at all, the result is null, not the bare
		// URL.
		assertEquals("u?a=1&b=2", SSOClientUtil.appendQueryString("u", "a=1", "b=2"));
		assertNull(SSOClientUtil.appendQueryString("u"));
		try {
			// The server answers 404 here, which must surface as a RuntimeException wrapping the
			// IOException rather than as the error body.
			SSOClientUtil.send(SSOClientUtil.getServiceURLOfCurrentCAS() + "/nothing", SSOClientUtil.GET, (String) null);
			fail("an HTTP error is not an answer");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	/** Users, roles and organisations; status false gives null */
	@Test
	public void directoryLookUps() {
		assertEquals("bob", SSOClientUtil.getUserVoByID(2L).getString("userName"));
		assertEquals("manager", SSOClientUtil.getRoleVoByID(1L).getString("name"));
		assertEquals(2, SSOClientUtil.getUsersByRoleId(2L).size());
		// Organisation 10 has two users holding a role in demo; 20 exists, but none of its users
		// qualify, so the array is empty; 99 is unknown, so status false gives null.
		JSONArray orgUsers = SSOClientUtil.getAccessUsersByOrg(10L);
		assertEquals(2, orgUsers.size());
		assertEquals("alice", orgUsers.getJSONObject(0).getString("userName"));
		assertTrue(SSOClientUtil.getAccessUsersByOrg(20L).isEmpty());
		assertNull(SSOClientUtil.getAccessUsersByOrg(99L));
		assertEquals(2, SSOClientUtil.getRoleVoByApplication().size());
		// Switching the application property to one with no roles makes status false; finally
		// restores demo for the other tests.
		System.setProperty("application", "none");
		try {
			assertNull(SSOClientUtil.getRoleVoByApplication());
		} finally {
			System.setProperty("application", "demo");
		}
	}

	/** FOP permissions saved, granted to an appkey, and read back; status false gives false or an empty list */
	@Test
	public void fopPermissions() {
		assertTrue(FopUtils.saveFopPermission("LIMS", "report.sign", "1.5", "demo"));
		assertTrue(FopUtils.saveFopPermission("LIMS", "report.view", "1.5", "demo"));
		assertTrue(FopUtils.saveClientPermission("key-1", "report.sign"));
		// The map is keyed by appkey. Other tests also save permissions under demo, so only
		// report.* entries are counted, and exactly 2 are expected.
		List<PermissionVO> perms = FopUtils.getAllFopPermission("key-1", "demo").get("key-1");
		int granted = 0;
		for (PermissionVO perm : perms) {
			if (perm.getIdentity().startsWith("report.")) {
				assertEquals("LIMS", perm.getAppName());
				// The version sent as the text "1.5" comes back as a float, compared with zero
				// tolerance.
				assertEquals(1.5f, perm.getVersion(), 0);
				assertEquals(perm.getIdentity().equals("report.sign"), perm.isGranted());
				granted++;
			}
		}
		assertEquals(2, granted);
		// Application none has no roles, so saving fails. never.saved matches no saved identity,
		// so the grant fails. Reading for none gives an empty list rather than null.
		assertFalse(FopUtils.saveFopPermission("LIMS", "x", "1", "none"));
		assertFalse(FopUtils.saveClientPermission("key-1", "never.saved"));
		assertTrue(FopUtils.getAllFopPermission("key-1", "none").get("key-1").isEmpty());
	}

	/** A report is signed from a stream or a file and downloaded; a non-200 answer gives null */
	@Test
	public void reportSigning() throws Exception {
		byte[] report = "%PDF report R-1".getBytes("UTF-8");
		// The callback holds & and =, and the server's echo must give them back unchanged.
		JSONObject signed = JSONObject.fromObject(ReportUtils.signReport("/service/report/sign", "1", "R-1", "r 1.pdf",
				new ByteArrayInputStream(report), "http://app/callback?a=1&b=2", false, true, "test"));
		assertEquals("r 1.pdf", signed.getString("reportName"));
		assertEquals("http://app/callback?a=1&b=2", signed.getString("callback"));
		assertEquals(report.length, signed.getInt("size"));
		// The download path the server returns must give back the exact bytes posted.
		assertArrayEquals(report, ReportUtils.downloadReport(signed.getString("download")));
		File file = File.createTempFile("R-2", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), report);
		// The File overload sends the file's own name as reportName. Afterwards, /proc/self/fd,
		// which exists on Linux, is scanned so that no open descriptor still points at the file.
		signed = JSONObject.fromObject(ReportUtils.signReport("/service/report/sign", "2", "R-2", file, "http://app/callback", true, false, "test"));
		assertEquals(file.getName(), signed.getString("reportName"));
		// the file is closed once sent
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
		// User 99 is unknown to the server, so the sign request gets a 404 and signReport gives
		// null.
		assertNull(ReportUtils.signReport("/service/report/sign", "99", "R-3", "r3.pdf", new ByteArrayInputStream(report), "", false, false, "test"));
	}
}
