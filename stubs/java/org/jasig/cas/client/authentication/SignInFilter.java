package org.jasig.cas.client.authentication;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Stand-in for the CAS client's sign-in filters (stubs/, not shipped in the jar), which a web app puts
 * before the project's filters: with no assertion in the session and no ticket, it redirects to
 * &lt;casServerUrlPrefix&gt;/login?service=&lt;this URL&gt;; with a ticket, it asks
 * &lt;casServerUrlPrefix&gt;/serviceValidate whose it is and keeps an {@link Assertion} (the user, and
 * that ticket as mySt) in the session. The request it hands on gives the user as its principal.
 */
public class SignInFilter extends AbstractCasFilter {

	private String casServerUrlPrefix;

	@Override
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		casServerUrlPrefix = System.getProperty("casServerUrlPrefix");
	}

	@Override
	public void init() {
		CommonUtils.assertNotNull(casServerUrlPrefix, "casServerUrlPrefix cannot be null.");
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
			throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final HttpSession session = request.getSession(false);
		Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;
		final String query = request.getQueryString() == null ? "" : request.getQueryString().replaceAll("&?ticket=[^&]*", "");
		final String service = URLEncoder.encode(request.getRequestURL() + (query.length() > 0 ? "?" + query : ""), "UTF-8");
		final String ticket = request.getParameter("ticket");
		if (assertion == null && CommonUtils.isNotBlank(ticket)) {
			final String user = CommonUtils.getResponseFromServer(casServerUrlPrefix + "/serviceValidate?ticket="
					+ URLEncoder.encode(ticket, "UTF-8") + "&service=" + service, "UTF-8");
			if (CommonUtils.isNotBlank(user)) {
				assertion = new Assertion(user.trim(), ticket);
				request.getSession(true).setAttribute(CONST_CAS_ASSERTION, assertion);
			}
		}
		if (assertion == null) {
			CommonUtils.sendRedirect((HttpServletResponse) servletResponse, casServerUrlPrefix + "/login?service=" + service);
			return;
		}
		final Principal principal = assertion.getPrincipal();
		filterChain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return principal;
			}

			@Override
			public String getRemoteUser() {
				return principal.getName();
			}
		}, servletResponse);
	}
}
