/*
 * Answers certificate-login requests by relaying them to the CAS server. For URIs matching the
 * cert-login pattern, doFilter builds either a decipher URL or a validate URL from request
 * parameters. It fetches that URL synchronously and writes the server's reply as this response's
 * body. Every other request goes straight down the chain; the only setting is casServerUrlPrefix,
 * read from a system property.
 */
package com.caltetro.fsnip.sso.client;

import com.caltetro.fsnip.sso.client.util.AccessUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;

/**
 * 证书登录过滤器
 *
 */
public class CertLoginFilter extends AbstractCasFilter {

	/** 认证中心的地址前缀，如：http://cas.example/cas */
	private String casServerUrlPrefix;

	@Override
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		if (!isIgnoreInitConfiguration()) {
			super.initInternal(filterConfig);
			this.setCasServerUrlPrefix(System.getProperty("casServerUrlPrefix"));
		}
	}

	@Override
	public void init() {
		// The prefix is the only value this filter needs; it is set in initInternal or through the
		// setter.
		CommonUtils.assertNotNull(casServerUrlPrefix, "casServerUrlPrefix cannot be null.");
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// The URI is trimmed and lowercased before matching, so the cert-login pattern must be in
		// lower case.
		if (AccessUtils.isCertLogin(request.getRequestURI().trim().toLowerCase())) {
			String url = "";
			// decipher takes precedence: with both parameters present only the decipher URL is
			// requested, and with neither the chain continues even on a cert-login URI.
			if (request.getParameter("decipher") != null) { // 申请证书解密
				url = this.constructCertLoginUrl(request);
				// The server's reply is copied as is and the chain is not called, so no later
				// filter or servlet sees these requests.
				response.getWriter().write(CommonUtils.getResponseFromServer(url, "UTF-8"));
			} else if (request.getParameter("cert") != null) { // 验证证书
				url = this.constructCertLoginValidateUrl(request);
				response.getWriter().write(CommonUtils.getResponseFromServer(url, "UTF-8"));
			} else {
				filterChain.doFilter(request, response);
			}
		} else {
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * 构造对证书密文进行合法性验证的请求url
	 *
	 * @param request
	 * @return
	 */
	private String constructCertLoginValidateUrl(final HttpServletRequest request) {
		StringBuilder loginValidateUrlBuilder = new StringBuilder();
		loginValidateUrlBuilder.append(casServerUrlPrefix);
		if (!loginValidateUrlBuilder.toString().endsWith("/"))
			loginValidateUrlBuilder.append("/");
		loginValidateUrlBuilder.append("service/cert/login/validate");
		loginValidateUrlBuilder.append("?cert=");
		loginValidateUrlBuilder.append(encodeUrl(request.getParameter("cert")));
		loginValidateUrlBuilder.append("&principal=");
		loginValidateUrlBuilder.append(AccessUtils.getPrincipal(request));

		if (log.isInfoEnabled())
			log.info("Cert Login Validate URL generated: " + loginValidateUrlBuilder.toString());
		return loginValidateUrlBuilder.toString();
	}

	/**
	 * Builds ".../service/cert/login?cert=...&decipher=..." with both values encoded; in the
	 * decipher branch cert may be absent, and its null then appears as the text "null".
	 */
	private String constructCertLoginUrl(final HttpServletRequest request) {
		StringBuilder loginUrlBuilder = new StringBuilder();
		loginUrlBuilder.append(casServerUrlPrefix);
		if (!loginUrlBuilder.toString().endsWith("/"))
			loginUrlBuilder.append("/");
		loginUrlBuilder.append("service/cert/login");
		loginUrlBuilder.append("?cert=");
		loginUrlBuilder.append(encodeUrl(request.getParameter("cert")));
		loginUrlBuilder.append("&decipher=");
		loginUrlBuilder.append(encodeUrl(request.getParameter("decipher")));

		if (log.isInfoEnabled())
			log.info("Cert Login URL generated: " + loginUrlBuilder.toString());
		return loginUrlBuilder.toString();
	}

	/** 设置CAS服务器URL前缀. */
	public final void setCasServerUrlPrefix(final String casServerUrlPrefix) {
		this.casServerUrlPrefix = casServerUrlPrefix;
	}

	/** URL编码 */
	private String encodeUrl(final String url) {
		if (url == null)
			return null;
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

}
