package org.jasig.cas.client.util;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the CAS client's base filter (stubs/, not shipped in the jar): only the members that
 * the project's filters call. The container calls {@link #init(FilterConfig)}, which reads the
 * filter's own configuration through {@link #initInternal(FilterConfig)}, then checks it through {@link #init()}.
 */
public abstract class AbstractCasFilter implements Filter {

	/** Session attribute that holds the signed-in user's {@link org.jasig.cas.client.validation.Assertion} */
	public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";

	protected final Log log = LogFactory.getLog(getClass());

	/** init-param "ignoreInitConfiguration": the filter is configured by other means than its init-params */
	private boolean ignoreInitConfiguration;

	public final void init(final FilterConfig filterConfig) throws ServletException {
		ignoreInitConfiguration = parseBoolean(getPropertyFromInitParams(filterConfig, "ignoreInitConfiguration", "false"));
		initInternal(filterConfig);
		init();
	}

	/** Reads the filter's configuration; subclasses call it first */
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
	}

	/** Checks the configuration once it is read */
	public void init() {
	}

	public void destroy() {
	}

	public final boolean isIgnoreInitConfiguration() {
		return ignoreInitConfiguration;
	}

	/** The init-param, or the default when it isn't set */
	protected final String getPropertyFromInitParams(final FilterConfig filterConfig, final String name, final String defaultValue) {
		final String value = filterConfig.getInitParameter(name);
		return CommonUtils.isNotBlank(value) ? value : defaultValue;
	}

	protected final boolean parseBoolean(final String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}
}
