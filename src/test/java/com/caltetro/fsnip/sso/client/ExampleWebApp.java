/*
 * Starts, at most once per JVM, an embedded Jetty server on a free loopback port that serves
 * example/webapp at the root. The server is wrapped by a handler that appends each request's URI
 * and query to ASKED before passing the request on. The SSO settings are set as system properties
 * pointing at /cas on that same port, so the app and the SSO server it calls answer on one server.
 * Browser then sends GETs to it without following redirects, so tests can walk each sign-in
 * redirect step by step.
 */
package com.caltetro.fsnip.sso.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs example/'s web app in embedded Jetty on a free loopback port, the sys.* settings given as
 * system properties, and records each request that reaches it.
 */
public class ExampleWebApp {

	public static String base;

	public static String casServerUrlPrefix;

	/**
	 * A non-null value marks the server as started.
	 */
	public static WebAppContext context;

	/** "URI?query" of every request, in order */
	public static final List<String> ASKED = new CopyOnWriteArrayList<String>();

	/**
	 * Each test class calls start, but only the first call builds the server; synchronized keeps
	 * two concurrent callers from starting two servers.
	 */
	public static synchronized void start() throws Exception {
		if (context != null)
			return;
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Opening the connector before start binds it, to port 0 by default, which lets the OS
		// pick a free port, so getLocalPort already gives the real number for base.
		connector.open();
		server.addConnector(connector);
		base = "http://127.0.0.1:" + connector.getLocalPort();
		casServerUrlPrefix = base + "/cas";
		// SignInFilter reads casServerUrlPrefix from the system properties when it is initialised,
		// so these must be set before server.start.
		System.setProperty("casServerUrlPrefix", casServerUrlPrefix);
		System.setProperty("serverName", base);
		System.setProperty("application", "demo");
		context = new WebAppContext("example/webapp", "/");
		HandlerWrapper recorder = new HandlerWrapper() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
				// A request without a query records the text "null", as in /app/index.html?null.
				ASKED.add(request.getRequestURI() + "?" + request.getQueryString());
				super.handle(target, baseRequest, request, response);
			}
		};
		recorder.setHandler(context);
		server.setHandler(recorder);
		server.start();
	}

	/** A browser that follows no redirect and keeps its session cookie */
	public static class Browser {

		private String cookie;

		public int status;

		public String location;

		public String body;

		public Browser get(String url) throws IOException {
			// A path such as /app/me is resolved against base; a full URL, such as a Location
			// header, is used as it is.
			HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
			// Redirects are not followed, so a 302's status and Location stay visible to the test.
			conn.setInstanceFollowRedirects(false);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			status = conn.getResponseCode();
			location = conn.getHeaderField("Location");
			// Only the name=value part is kept, and it replaces the earlier cookie; with several
			// Set-Cookie headers, getHeaderField returns the last one.
			if (conn.getHeaderField("Set-Cookie") != null)
				cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
			// For 4xx and 5xx, getInputStream throws, so the error stream is read instead; it may
			// be null.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			// The \A delimiter makes the whole stream one token, and an empty stream gives no
			// token, so body becomes "".
			Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
			body = scanner.hasNext() ? scanner.next() : "";
			return this;
		}

		/** Signs in at the stand-in's form, then comes back to the app with the ticket */
		public Browser signIn(String user) throws IOException {
			get(casServerUrlPrefix + "/login?service=" + URLEncoder.encode(base + "/app/open.html", "UTF-8")
					+ "&username=" + user + "&password=" + user + "123");
			// A successful sign-in answers with a redirect to /app/open.html carrying a ticket, so
			// following it once lands back in the app with a session.
			return get(location);
		}
	}
}
