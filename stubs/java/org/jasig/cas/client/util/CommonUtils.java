package org.jasig.cas.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the CAS client's utilities (stubs/, not shipped in the jar): only the members that the
 * project calls.
 */
public final class CommonUtils {

	private static final Log log = LogFactory.getLog(CommonUtils.class);

	private CommonUtils() {
	}

	/** @throws IllegalArgumentException with the message when the object is null */
	public static void assertNotNull(final Object object, final String message) {
		if (object == null)
			throw new IllegalArgumentException(message);
	}

	public static boolean isBlank(final String string) {
		return string == null || string.trim().length() == 0;
	}

	public static boolean isNotBlank(final String string) {
		return !isBlank(string);
	}

	/**
	 * GETs the URL and returns the body of the answer in the given encoding.
	 *
	 * @throws RuntimeException when the server can't be reached or answers with an error
	 */
	public static String getResponseFromServer(final String url, final String encoding) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			final InputStream in = conn.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			return body.toString(encoding);
		} catch (final IOException e) {
			log.error("Failed to read " + url, e);
			throw new RuntimeException(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static void sendRedirect(final HttpServletResponse response, final String url) {
		try {
			response.sendRedirect(url);
		} catch (final IOException e) {
			log.warn("Failed to redirect to " + url, e);
		}
	}
}
