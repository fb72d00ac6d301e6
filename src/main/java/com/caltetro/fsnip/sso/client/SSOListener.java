package com.caltetro.fsnip.sso.client;

import com.caltetro.fsnip.sso.client.util.SSOPropertyUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 上下文监听器
 *
 */
public class SSOListener implements ServletContextListener {

	public void contextInitialized(final ServletContextEvent sce) {
		SSOPropertyUtils.get("ENV");
	}

	public void contextDestroyed(final ServletContextEvent sce) {
	}

}
