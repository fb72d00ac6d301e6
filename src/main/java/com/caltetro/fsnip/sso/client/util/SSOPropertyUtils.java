package com.caltetro.fsnip.sso.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CommonUtils;

/**
 * This class is to manage all the CAS properties for CAS server, clients.
 * <p>
 * Supports multiple layers' property files with overwriting mode.
 * </p>
 * <p>
 * For example, if some property are not existed in the deployed environment
 * property file, the default property file is used for reading the property.
 * <p>
 *
 */
public class SSOPropertyUtils {

  private static final Log log = LogFactory.getLog(SSOPropertyUtils.class);

  /* ##########################################
   * ### Property Item Definition #     #######
   * ##########################################*/
  /**
   * Property indicates the name of deployment environment.<br/>
   *
   * Associated with the {@link #PROP_FILE_NAME_ENV} property file.<br/>
   *
   * Which can be specified by JVM argument.<br/>
   *
   *   e.g: -DENV=testing
   *
   */
  public static final String PROP_ENV = "ENV";

  /**
   * Property indicates the default property file.<br/>
   */
  public static final String PROP_FILE_NAME_DEFAULT = "sso.properties";

  /**
   * Property indicates the extension property file.<br/>
   * When property are defined in sso-ext.properties,
   * they will overwrite the properties which have same keys
   * in sso.properties.
   */
  public static final String PROP_FILE_NAME_EXT = "sso-ext.properties";

  /**
   * Property indicates the environment related property file.<br/>
   * When property are defined in sso-ENV.properties,
   * they will overwrite the same properties in sso.properties and
   * sso-ext.properties.
   *
   *   where ENV is the value of the Property {@link #PROP_ENV} specified by the
   *   JVM argument.
   *
   */
  public static final String PROP_FILE_NAME_ENV = "sso-" + PROP_ENV + ".properties";

  /**
   * Property specify the pattern of URI under CAS SSO supported.
   */
  public static final String PROP_URI_PATTERN_SERVICE = "uri.pattern.service";

  /**
   * Property specify the pattern of HTML page under CAS SSO supported.
   */
  public static final String PROP_URI_PATTERN_HTML = "uri.pattern.html";

  /**
   * Property specify the pattern of URI for log out function which is under CAS SSO supported.
   */
  public static final String PROP_URI_PATTERN_LOGOUT = "uri.pattern.logout";

  /**
   * Property specify the pattern of URI for certificate check for login function
   * which is under CAS SSO supported.
   */
  public static final String PROP_URI_PATTERN_CERT_LOGIN = "uri.pattern.cert.login";

  public static final String PROP_SYS_PREFIX = "sys.";

  /**
   * Property map to keep all the properties.
   */
  public static final Map<String, String> PROPS = new HashMap<String, String>();

  static {
    init();
    Collections.unmodifiableMap(PROPS);
  }

  /**
   * Initialize PROPS with sso.properties, sso-ext.properties,
   * sso-ENV.properties.
   */
  private static void init() {
    loadProp(PROP_FILE_NAME_DEFAULT);
    loadProp(PROP_FILE_NAME_EXT);
    // Get from sso-*.properties or JVM Argument
    String env = PROPS.get(PROP_ENV);
    if (CommonUtils.isBlank(env)) {
      env = System.getProperty(PROP_ENV);
    }
    if (CommonUtils.isNotBlank(env)) {
      loadProp(PROP_FILE_NAME_ENV.replaceAll(PROP_ENV, env).toLowerCase());
    }
  }

  /**
   * Load properties from the given file.<br/>
   *
   * Overwrite the existed properties.<br/>
   *
   * Keys defined with "sys." prefix will be set as the JVM
   * system property.<br/>
   *
   * @param propFile
   */
  private static void loadProp(String propFile) {
    try {
      log.info("Loading property file[" + propFile + "]");
      Properties prop = new Properties();
      ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
      if (clsLoader == null) {
        clsLoader = ClassLoader.getSystemClassLoader();
      }
      
      InputStream in = clsLoader.getResourceAsStream(propFile);
      if (in == null) {
        log.error("Failed to load property file[" + propFile + "]");
        return;
      }
      try {
        prop.load(in);
      } finally {
        in.close();
      }
      String val = null;
      for (String key : prop.stringPropertyNames()) {
        if (prop.get(key) == null) {
          continue;
        }
        val = prop.getProperty(key);
        if (key.startsWith(PROP_SYS_PREFIX)) {
          key = key.substring(PROP_SYS_PREFIX.length());
          System.setProperty(key, val);
        }
        PROPS.put(key, val);
      }
    } catch (IOException e) {
      log.error("Failed to load property file[" + propFile + "]", e);
    }
  }

  public static String get(String propName) {
    return PROPS.get(propName);
  }
}
