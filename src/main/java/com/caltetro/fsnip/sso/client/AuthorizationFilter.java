/*
 * Gates each request on permissions fetched from the CAS server for the logged-in user. doFilter
 * first passes logout URIs to isLogout, which ends the session and redirects to the CAS logout
 * page. Otherwise it reads the CAS assertion from the session and fetches the permission JSON once
 * per session through getPermission and constructAuthorizationUrl. It lets the chain run only when
 * validateAcl and hasPermission both pass. The parsed permissions live in an AccessUtils
 * ThreadLocal for one request and are cleared in doFilter's finally block; configuration comes
 * from JVM system properties plus the include and exclude init parameters.
 */
package com.caltetro.fsnip.sso.client;

import com.caltetro.fsnip.sso.client.util.AccessUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * <pre>
 *    Function: 系统认证过滤器
 *              1.成功登录获取票据后，向权限服务发送权限请求，将获取到的权限结果缓存到ThreadLocal里。
 *              2.在处理用户请求资源期间，通过判断用户是否有权限进而决定是否过滤链继续往下执行
 *              3.权限校验失败，本系统进行权限错误提示，以便用户知道当前没有访问当前资源的权限
 * </pre>
 */
public class AuthorizationFilter extends AbstractCasFilter {

	/** 认证中心的地址前缀，如：http://cas.example/cas */
	private String casServerUrlPrefix;

	/** 当前系统访问地址，如：http://app.example */
	private String serverName;

	/** 需要进行权限检查的资源uri-REGEX */
	private String include;

	/** 不需要进行权限检查的资源uri-REGEX */
	private String exclude;

	/** 当前系统的名称 */
	private String application;

	@Override
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		// When init configuration is ignored, nothing is read here, so the three values that
		// init() asserts non-null must then come from the public setters.
		if (!isIgnoreInitConfiguration()) {
			super.initInternal(filterConfig);
			setCasServerUrlPrefix(System.getProperty("casServerUrlPrefix"));
			setNewServerName(System.getProperty("serverName"));
			setApplication(System.getProperty("application"));
			// include and exclude are regexes matched against the whole request URI in
			// hasPermission; either may be null, which the blank checks there allow.
			include = filterConfig.getInitParameter("include");
			exclude = filterConfig.getInitParameter("exclude");
		}
	}

	/**
	 * @see org.jasig.cas.client.util.AbstractCasFilter#init()
	 */
	@Override
	public void init() {
		CommonUtils.assertNotNull(casServerUrlPrefix, "casServerUrlPrefix cannot be null.");
		CommonUtils.assertNotNull(serverName, "myServerName cannot be null.");
		CommonUtils.assertNotNull(application, "application cannot be null.");
	}

	/**
	 * @flow: 判断当前请求是否为注销请求|| 用户是否登录并且获得票据|| 然后获取权限验证结果，如果结果为合法、且有权限操作才执行过滤链
	 */
	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
			throws IOException, ServletException {
		try {
			final HttpServletRequest request = (HttpServletRequest) servletRequest;
			final HttpServletResponse response = (HttpServletResponse) servletResponse;
			// 判断当前请求是否为注销请求
			if (this.isLogout(request, response))
				return;

			// getSession(false) avoids creating a session for anonymous requests. Without a
			// session, or without an assertion carrying a principal, the permission steps are
			// skipped; the chain then runs only if the request attribute cas_portal parses as
			// true, and otherwise this filter ends the request without calling it.
			final HttpSession session = request.getSession(false);
			final Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;
			// hasAcl also reloads the session's cached JSON into the ThreadLocal, so the
			// permission service is called only the first time in a session; validateAcl must run
			// after this because it reads only the ThreadLocal.
			if (assertion != null && assertion.getPrincipal() != null) {
				// 获取用户访问权限
				if (!AccessUtils.hasAcl(request))
					this.getPermission(request, assertion.getPrincipal().getName());
				// 验证权限
				if (AccessUtils.validateAcl(request) && this.hasPermission(request, response)) {
					// Reached only when ACL_STATUS reads as true and hasPermission accepted or
					// skipped the URI; returning here keeps the cas_portal check below from
					// running the chain a second time.
					filterChain.doFilter(request, response);
					return;
				}
			}

			// 客户端登录认证成功 || 跳过登录认证方法
			if (request.getAttribute("cas_portal") != null && parseBoolean(request.getAttribute("cas_portal").toString()))
				filterChain.doFilter(request, response);
		} finally {
			// Runs on every exit path, exceptions included, so a pooled thread carries no acl or
			// assertion into its next request; each request therefore re-reads the permissions
			// from the session.
			AccessUtils.clearAcl();
		}
	}

	/**
	 * 获取用户权限
	 *
	 * @param request
	 * @param currentUser
	 */
	private void getPermission(final HttpServletRequest request, final String currentUser) {
		// A null user name skips the call and caches nothing, so the next request in the session
		// tries again.
		if (null != currentUser) {
			String url = this.constructAuthorizationUrl(request, currentUser);
			// A blank reply caches nothing; validateAcl then finds no status and rejects, and the
			// next request asks the server again.
			String response = CommonUtils.getResponseFromServer(url, "UTF-8");
			// 权限服务有返回结果时缓存权限信息
			if (CommonUtils.isNotBlank(response)) {
				// The reply must be a JSON object; a JSON array reply makes this cast throw
				// ClassCastException.
				JSONObject acl = (JSONObject) JSONSerializer.toJSON(response);
				AccessUtils.cacheAcl(request, acl);
			}
		}
	}

	/**
	 * 判断用户是否有访问当前资源的权限
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean hasPermission(final HttpServletRequest request, final HttpServletResponse response) {
		// Starts as true so URIs outside the checked set pass without consulting the URI list.
		boolean hasPermission = true;
		boolean doPermissionCheck = false; // 是否需要进行权限检查
		String requestedUrl = request.getRequestURI();
		// 判断当前资源的URI是否是HTM或者service
		doPermissionCheck = AccessUtils.isHTML(requestedUrl) || AccessUtils.isService(requestedUrl);
		doPermissionCheck = doPermissionCheck || CommonUtils.isNotBlank(include) && requestedUrl.matches(include); // 检查include配置
		// The check applies when the URI matches the html pattern, the service pattern or include,
		// and does not match exclude. Example: with include "/ctx/api/.*" and exclude
		// "/ctx/api/public/.*", "/ctx/api/public/x" is taken in by include, then dropped by
		// exclude, so it passes unchecked.
		doPermissionCheck = doPermissionCheck && (CommonUtils.isBlank(exclude) || CommonUtils.isNotBlank(exclude) && !requestedUrl.matches(exclude));
		if(doPermissionCheck){
		JSONArray uriArray = (JSONArray) AccessUtils.getUriList();
		List<String> uriList = JSONArray.toList(uriArray);
		// Membership is exact string equality on the raw request URI, context path included, so
		// "/ctx/a.html" passes only if that literal string is in ACL_URI_LIST.
		if (!uriList.contains(requestedUrl)) {
			try {
				// sendError writes a 401 to the client before false is returned, so the response
				// is already committed when doFilter sees the result.
				hasPermission = false;
				// 发送站点没有访问页面的权限的信息给客户端
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No Permission on resource[" + requestedUrl + "]");
			} catch (IOException e) {
				log.error("User[" + request.getUserPrincipal().getName() + "] has no Permission on resource[" + requestedUrl + "]", e);
			}
		}
		}

		return hasPermission;
	}

	/**
	 * 判断当前请求是否为登出
	 *
	 * @flow:判断当前请求是否被允许处理登出定义的REGEX||将封装的登出URL地址返回||继续让其进行下一个过滤器的处理
	 */
	private boolean isLogout(final HttpServletRequest request, final HttpServletResponse response) {
		// The URI is trimmed and lowercased before the logout regex is applied, so the pattern
		// must be written in lower case.
		boolean logout = AccessUtils.isLogout(request.getRequestURI().trim().toLowerCase());
		if (logout) {
			// The local session is invalidated before the redirect, so the old assertion and
			// cached permissions are gone even if the CAS logout never completes.
			HttpSession session = request.getSession(false);
			if (session != null)
				session.invalidate();
			StringBuilder logoutUrlSB = new StringBuilder();
			logoutUrlSB.append(casServerUrlPrefix);
			if (!logoutUrlSB.toString().endsWith("/"))
				logoutUrlSB.append("/");
			logoutUrlSB.append("logout");

			String path = request.getContextPath();
			Random r = new Random();
			String service = request.getParameter("service");
			if (service != null) {
				logoutUrlSB.append("?service=" + request.getScheme() + "://" + service);
			} else {
				String registerUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path + "?d=" + r.nextInt(9999); // 随机数目的是确保URL唯一
				logoutUrlSB.append("?service=" + registerUrl);
			}

			CommonUtils.sendRedirect(response, logoutUrlSB.toString());
		}

		// True tells doFilter the redirect has been sent and it must stop.
		return logout;
	}

	/**
	 * 构造用户权限信息请求的URL
	 *
	 * @param request
	 * @param userName
	 * @return
	 */
	private String constructAuthorizationUrl(final HttpServletRequest request, final String userName) {
		StringBuilder authUrlBuilder = new StringBuilder();
		authUrlBuilder.append(casServerUrlPrefix);
		if (!authUrlBuilder.toString().endsWith("/"))
			authUrlBuilder.append("/");
		authUrlBuilder.append("webservice/permission?");

		// ticket is appended only when the session's assertion has a non-null getMySt value;
		// without it the query begins with "&", as in "webservice/permission?&myServerName=...".
		if (null != request.getSession(false)) {
			Assertion assertion = (Assertion) request.getSession().getAttribute(CONST_CAS_ASSERTION);
			if (null != assertion) {
				String myServiceTicket = assertion.getMySt();
				if (null != myServiceTicket) {
					authUrlBuilder.append("ticket=");
					authUrlBuilder.append(myServiceTicket);
				}
			}
		}
		authUrlBuilder.append("&myServerName=");
		// serverName is URL-encoded, while application and userName are appended as given.
		authUrlBuilder.append(encodeUrl(serverName));
		authUrlBuilder.append("&application=");
		authUrlBuilder.append(application);
		authUrlBuilder.append("&userName=");
		authUrlBuilder.append(userName);
		authUrlBuilder.append("&menu=true");

		// The ticket value is replaced with "***" in the logged URL, while the returned URL keeps
		// it.
		if (log.isInfoEnabled())
			log.info("Authorization URL generated: " + authUrlBuilder.toString().replaceAll("ticket=[^&]*", "ticket=***"));

		return authUrlBuilder.toString();
	}

	/** 设置CAS认证中心的URL前缀 */
	public final void setCasServerUrlPrefix(final String casServerUrlPrefix) {
		this.casServerUrlPrefix = casServerUrlPrefix;
	}

	/** 设置本系统的地址 */
	public void setNewServerName(final String serverName) {
		this.serverName = serverName;
	}

	/** 设置本功能模块的名称 */
	public void setApplication(final String application) {
		this.application = application;
	}

	/** URL编码 */
	private String encodeUrl(final String url) {
		// null input returns null. UTF-8 must be supported by every JVM, so the fallback that
		// returns the raw value is not expected to run.
		if (url == null)
			return null;
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

}
