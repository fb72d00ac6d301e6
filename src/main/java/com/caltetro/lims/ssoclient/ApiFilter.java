/*
 * A CAS client filter that runs for each request whose session already holds a CAS assertion with
 * a principal. It asks the CAS server for that user's API permission list and then passes the
 * request on. Settings are read from system properties in initInternal and null-checked in init.
 * The request URL is built by constructApiUrl, and the JSON array reply is parsed into apiList.
 */
package com.caltetro.lims.ssoclient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONSerializer;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

public class ApiFilter extends AbstractCasFilter {

	private String casServerUrlPrefix;
	private String application;
	/**
	 * Replaced on every authenticated request with the latest reply, so the filter instance holds
	 * only the last list fetched.
	 */
	private  List<String> apiList;

	@Override
	protected void initInternal(FilterConfig filterConfig)
			throws ServletException {
		if (!isIgnoreInitConfiguration()) {
			super.initInternal(filterConfig);

			// These come from JVM system properties, not filter init parameters, so both must be
			// set before init runs its null checks.
			setCasServerUrlPrefix(System.getProperty("casServerUrlPrefix"));
			setApplication(System.getProperty("application"));
		}
	}

	@Override
	public void init() {
		CommonUtils.assertNotNull(casServerUrlPrefix,
				"casServerUrlPrefix cannot be null.");
		CommonUtils.assertNotNull(application, "application cannot be null.");
	}

	@Override
	public void doFilter(final ServletRequest servletRequest,
			final ServletResponse servletResponse, final FilterChain filterChain)
			throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final HttpServletResponse response = (HttpServletResponse) servletResponse;
		final HttpSession session = request.getSession(false);
		final Assertion assertion = session != null ? (Assertion) session
				.getAttribute(CONST_CAS_ASSERTION) : null;

		if (assertion != null && assertion.getPrincipal() != null) {
			getApiPermission(request, assertion.getPrincipal().getName());
			filterChain.doFilter(request, response);
			return;
		}
	}
	
	private void getApiPermission(HttpServletRequest request,
			String currentUser) throws UnsupportedEncodingException {
		// The user name is URL-encoded as UTF-8, so a name such as "a b" becomes "a+b" in the
		// query. The reply body must be a JSON array, or the cast to JSONArray fails.
		String url = constructApiUrl() + "&userName=" + URLEncoder.encode(currentUser, "UTF-8");
		apiList = JSONArray.toList((JSONArray) JSONSerializer.toJSON(CommonUtils.getResponseFromServer(url, "UTF-8")));
	}
	
	private String constructApiUrl() {
		final StringBuilder apiUrlBuilder = new StringBuilder();
		apiUrlBuilder.append(casServerUrlPrefix);
		// A slash is added only when missing, so a prefix with or without a trailing slash yields
		// prefix/webservice/permission/api?application=<application>.
		if (!apiUrlBuilder.toString().endsWith("/")) {
			apiUrlBuilder.append("/");
		}
		apiUrlBuilder.append("webservice/permission/api?application=");
		apiUrlBuilder.append(application);
		return apiUrlBuilder.toString();
	}

	public final void setCasServerUrlPrefix(final String casServerUrlPrefix) {
		this.casServerUrlPrefix = casServerUrlPrefix;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
