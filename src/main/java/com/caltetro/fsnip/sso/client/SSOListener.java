/*
 * Hooks the web application's lifecycle. At startup it reads the ENV key through SSOPropertyUtils
 * and discards the value, and when an HTTP session ends it passes that session's id to
 * SSOClientUtil.releaseCache.
 */
package com.caltetro.fsnip.sso.client;

import com.caltetro.fsnip.sso.client.util.SSOClientUtil;
import com.caltetro.fsnip.sso.client.util.SSOPropertyUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 上下文及会话监听器
 *
 */
public class SSOListener implements ServletContextListener, HttpSessionListener {

	public void contextInitialized(final ServletContextEvent sce) {
		SSOPropertyUtils.get("ENV");
	}

	public void contextDestroyed(final ServletContextEvent sce) {
	}

	public void sessionCreated(final HttpSessionEvent se) {
	}

	/** 会话结束时释放其缓存 */
	public void sessionDestroyed(final HttpSessionEvent se) {
		SSOClientUtil.releaseCache(se.getSession().getId());
	}

}
