/*
 * A CAS client filter that guards .html pages using a per-user page list from the CAS server. For
 * a session holding a CAS assertion with a principal, doFilter fetches permissions through
 * getHtmlPermission, which builds the URL with constructLimsHtmlUrl and stores the JSON reply in
 * session attributes. checkPermission then compares the requested path with SSO_HTML_LIST and
 * redirects to home.html when the path is absent. init requires the prefix, server name and
 * application to be set.
 */
package com.caltetro.lims.ssoclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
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
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

public class HtmlFilter extends AbstractCasFilter {
	// CAS服务的URL前缀
	private String casServerUrlPrefix;

	// 本应用的服务名URL
	private String serverName;

	// 本应用标识
	private String application;

	// 为当前登录用户生成用户菜单
	private String menu;

	@Override
	protected void initInternal(final FilterConfig filterConfig)
			throws ServletException {
		if (!isIgnoreInitConfiguration()) {
			super.initInternal(filterConfig);
			setCasServerUrlPrefix(System.getProperty("casServerUrlPrefix"));
			setNewServerName(System.getProperty("serverName"));
			setApplication(System.getProperty("application"));
			// Only menu comes from the filter's init parameters. The other three values come from
			// JVM system properties.
			setMenu(getPropertyFromInitParams(filterConfig, "menu", null));
		}
	}

	@Override
	public void init() {
		CommonUtils.assertNotNull(casServerUrlPrefix,
				"casServerUrlPrefix cannot be null.");
		CommonUtils.assertNotNull(serverName, "myServerName cannot be null.");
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

		if (assertion != null && null != assertion.getPrincipal()) {
			// The session exists here because the assertion was just read from it.
			Object HTML_LIST = request.getSession(false).getAttribute("SSO_HTML_LIST");
			
			//第一次调用，去CAS服务器获取对应菜单信息
			if (HTML_LIST == null) {
				// The fetch runs only while SSO_HTML_LIST is null, so a reply that leaves it unset
				// makes the next request fetch again.
				getHtmlPermission(request, assertion.getPrincipal().getName());
				checkPermission(request, response);
				
			//第二次进入这个区块
			}else{
				checkPermission(request,response);
			}
			// A committed response means checkPermission already redirected, so the chain must not
			// run and write to the response.
			if (response.isCommitted()) {
				return;
			}
			filterChain.doFilter(request, response);
			return;
		}
	}
	
	/**
	 * 获取权限菜单项
	 * @param request
	 * @param currentUser
	 */
	private void getHtmlPermission(HttpServletRequest request,
			String currentUser) {
		if (null != currentUser) {
			String url = constructLimsHtmlUrl(request, currentUser);
			
			URLConnection conn = null;

			StringBuilder content = null;
			try {
				URL requestURL = new URL(url);
				conn = requestURL.openConnection();
				// Reads the whole reply as UTF-8 and joins the lines without separators, which
				// suits a single JSON object.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));
				content = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					content.append(line);
				}
				in.close();
			} catch (final Exception e) {
				log.error(e.getMessage(), e);
				throw new RuntimeException(e);
			} finally {
				if (conn != null) {
					if (conn instanceof HttpURLConnection)
						((HttpURLConnection) conn).disconnect();
				}
			}
			if (null != content) {
				JSONObject result = (JSONObject) JSONSerializer
						.toJSON(content.toString());

				// STATUS is compared as trimmed text, ignoring case, so a boolean true and the
				// string "TRUE" both count as success.
				if (null != result.get("STATUS")
						&& String.valueOf(result.get("STATUS")).trim()
								.equalsIgnoreCase("true")) {

					request.getSession(false).setAttribute("SSO_HTML_LIST",
							result.get("HTML_LIST"));
					if (null != result.get("MENU_LIST")) {
						request.getSession(false).setAttribute(
								"SSO_MENU_LIST", result.get("MENU_LIST"));
					}
					request.getSession(false).setAttribute("SSO_USERID",
							result.get("USERID"));
					request.getSession(false).setAttribute("SSO_USERROLE",
							result.get("USERROLE"));
					request.getSession(false).setAttribute(
							"SSO_USERORGANIZATION",
							result.get("USERORGANIZATION"));
					// Taken from the request's principal, not from the currentUser argument.
					request.getSession(false).setAttribute("SSO_USERNAME",
							request.getUserPrincipal().getName());
				} else {
					// On a failed status only SSO_ERROR is set. SSO_HTML_LIST stays null, and
					// every checked page then redirects.
					request.getSession(false).setAttribute("SSO_ERROR",
							result.get("ERROR"));
				}

			}
		}

	}

	/**
	 * 权限验证
	 * @param request
	 * @param response
	 */
	private void checkPermission(HttpServletRequest request,
			HttpServletResponse response) {
		// Builds the path that is matched against the list. For example, context /lims, servlet
		// path /Sample/List.html and no path info give /lims/sample/list.html after lowercasing.
		String requestedUrl = (request.getContextPath() + request.getServletPath()
				+ (request.getPathInfo() != null ? request.getPathInfo() : ""))
				.trim().toLowerCase();
		if(requestedUrl.matches(".*\\.html$"))
		{
			// Login, home and menu pages skip the check, which also keeps the redirect target
			// home.html from redirecting to itself.
			if (!requestedUrl.matches(".*/login.*.html") && !requestedUrl.matches(".*/home.html") && !requestedUrl.matches(".*/menu.html")) {
				// The attribute must be the JSONArray stored by getHtmlPermission, or this cast
				// fails.
				JSONArray htmlArray = (JSONArray) request.getSession(false).getAttribute("SSO_HTML_LIST");
				// 未获取到页面权限时，没有可访问的页面
				List<String> htmlList = htmlArray == null ? new ArrayList<String>() : JSONArray.toList(htmlArray);
				// A list entry must equal the built path exactly, so it has to include the context
				// path and be lowercase to match.
				if (!htmlList.contains(requestedUrl)){
					try {
						// Redirects with error=noPermission. The redirect commits the response,
						// which doFilter checks before continuing the chain.
						response.sendRedirect(request.getContextPath()+"/home.html?error=noPermission");
						response.getOutputStream().flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}

	/**
	 * 得到获取权限的URL地址
	 * @param request HttpServletRequest type parameter
	 * @param userName User Name
	 * @return String return the url address for getting permission 
	 */
	private String constructLimsHtmlUrl(HttpServletRequest request,
			String userName) {
		final StringBuilder htmlUrlBuilder = new StringBuilder();
		htmlUrlBuilder.append(casServerUrlPrefix);
		if (!htmlUrlBuilder.toString().endsWith("/")) {
			htmlUrlBuilder.append("/");
		}
		htmlUrlBuilder.append("webservice/permission/html?");
		// The ticket is added only when the session, its assertion and that assertion's ticket all
		// exist.
		if(null!=request.getSession(false)){
			Assertion assertion = (Assertion)request.getSession().getAttribute(CONST_CAS_ASSERTION);
			if(null!=assertion){
				String myServiceTicket = assertion.getMySt();
				if(null!=myServiceTicket){
					htmlUrlBuilder.append("ticket=");
					htmlUrlBuilder.append(myServiceTicket);
				}
			}
		}
		
		htmlUrlBuilder.append("&myServerName=");
		htmlUrlBuilder.append(encodeUrl(serverName));
		htmlUrlBuilder.append("&application=");
		htmlUrlBuilder.append(application);
		htmlUrlBuilder.append("&userName=");
		htmlUrlBuilder.append(encodeUrl(userName));
		
		// The menu value is trimmed first, so a setting such as " TRUE " still adds menu=true and
		// asks the server for MENU_LIST.
		if(null!=menu && Boolean.parseBoolean(menu.trim().toLowerCase())){
			htmlUrlBuilder.append("&menu=true");
		}
		

		if (log.isInfoEnabled()) {
			log.info("Lims HTML URL generated: " + htmlUrlBuilder.toString());
		}

		return htmlUrlBuilder.toString();
	}

	public final void setCasServerUrlPrefix(final String casServerUrlPrefix) {
		this.casServerUrlPrefix = casServerUrlPrefix;
	}



	public void setNewServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}


	public void setApplication(String application) {
		this.application = application;
	}
	
	/**
	 * Returns null for null input, and falls back to the raw text if UTF-8 were unsupported,
	 * though every Java platform provides it.
	 */
	private String encodeUrl(final String url) {
		if (url == null)
			return null;

		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return url;
		}
	}
}
