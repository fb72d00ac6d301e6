package com.caltetro.fsnip.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caltetro.fsnip.sso.client.ExampleWebApp.Browser;

/** The filters over HTTP, through example/'s web.xml */
public class FiltersTest {

	@BeforeClass
	public static void startExample() throws Exception {
		ExampleWebApp.start();
	}

	/** A page in the user's ACL passes, one outside it gets 401 */
	@Test
	public void uriPermission() throws Exception {
		assertEquals(200, new Browser().signIn("alice").get("/app/manage.html").status);
		Browser bob = new Browser().signIn("bob");
		assertTrue(bob.get("/app/index.html").body.contains("App index"));
		assertEquals(401, bob.get("/app/manage.html").status);
		assertTrue(bob.body.contains("No Permission on resource[/app/manage.html]"));
	}

	/** The ACL is fetched once per session, and the rest of the session reuses it */
	@Test
	public void aclFetchedOncePerSession() throws Exception {
		int before = ExampleWebApp.ASKED.size();
		Browser bob = new Browser().signIn("bob").get("/app/index.html").get("/app/manage.html");
		int fetched = 0;
		for (String asked : ExampleWebApp.ASKED.subList(before, ExampleWebApp.ASKED.size()))
			if (asked.startsWith("/cas/webservice/permission?") && asked.contains("userName=bob"))
				fetched++;
		assertEquals(1, fetched);
		assertEquals(401, bob.status);
	}

	/** ACL_STATUS false (no role in the application) lets nothing through */
	@Test
	public void falseAclStatusLetsNothingThrough() throws Exception {
		Browser carol = new Browser().signIn("carol").get("/app/index.html");
		assertEquals("", carol.body);
	}

	/** include adds a URI to the check, exclude takes one out */
	@Test
	public void includeAndExclude() throws Exception {
		Browser bob = new Browser().signIn("bob");
		assertEquals(401, bob.get("/app/me").status);
		assertTrue(bob.get("/app/open.html").body.contains("App open"));
	}

	/** Logout ends the session and sends the user to the server's logout */
	@Test
	public void logout() throws Exception {
		Browser alice = new Browser().signIn("alice").get("/app/logout");
		assertEquals(302, alice.status);
		assertTrue(alice.location, alice.location.startsWith(ExampleWebApp.casServerUrlPrefix + "/logout?service=" + ExampleWebApp.base));
		assertTrue(alice.get("/app/index.html").location.startsWith(ExampleWebApp.casServerUrlPrefix + "/login?service="));
	}

	/** Certificate login asks the server whose certificate it is, and whether it is the user's */
	@Test
	public void certificateLogin() throws Exception {
		Browser alice = new Browser().signIn("alice");
		assertEquals("{\"status\":true,\"userName\":\"alice\"}", alice.get("/app/cert/login?decipher=1&cert=CERT-ALICE").body);
		assertEquals("{\"status\":true}", alice.get("/app/cert/login?cert=CERT-ALICE").body);
		assertEquals("{\"status\":false}", alice.get("/app/cert/login?cert=CERT-BOB").body);
	}

	/** A page in the user's HTML list passes, one outside it redirects home */
	@Test
	public void htmlPermission() throws Exception {
		Browser bob = new Browser().signIn("bob");
		assertTrue(bob.get("/html/index.html").body.contains("Html index"));
		assertEquals(302, bob.get("/html/manage.html").status);
		assertTrue(bob.location, bob.location.endsWith("/home.html?error=noPermission"));
		assertTrue(new Browser().signIn("alice").get("/html/manage.html").body.contains("Html manage"));
		// no page list (no role in the application): every page but home redirects home
		assertEquals(302, new Browser().signIn("carol").get("/html/index.html").status);
	}

	/** The user's API permissions are fetched, then the request passes */
	@Test
	public void apiPermission() throws Exception {
		int before = ExampleWebApp.ASKED.size();
		assertEquals(200, new Browser().signIn("alice").get("/api/status.json").status);
		assertTrue(ExampleWebApp.ASKED.subList(before, ExampleWebApp.ASKED.size())
				.contains("/cas/webservice/permission/api?application=demo&userName=alice"));
		Object filter = ExampleWebApp.context.getServletHandler().getFilter("api").getFilter();
		Field apiList = filter.getClass().getDeclaredField("apiList");
		apiList.setAccessible(true);
		assertEquals(Arrays.asList("/api/report.json", "/api/status.json"), apiList.get(filter));
	}
}
