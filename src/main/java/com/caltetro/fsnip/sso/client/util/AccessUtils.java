/*
 * Holds the per-request permission state shared by the filters and exposes it to application code.
 * cacheAcl stores a permission JSON object both in the session, as text under ACL_OBJ, and in a
 * ThreadLocal; hasAcl re-parses the session copy into the ThreadLocal on later requests. The
 * attribute getters read only the ThreadLocal, and clearAcl empties it, so they return values only
 * between hasAcl or cacheAcl and clearAcl on the same thread. The is* methods test a URI against
 * regexes looked up through SSOPropertyUtils.
 */
package com.caltetro.fsnip.sso.client.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * 访问控制工具类
 */
public class AccessUtils {

	private final static Log log = LogFactory.getLog(AccessUtils.class);

	// 缓存获取到的相关权限信息
	public static final String ACL_OBJ = "ACL_OBJ"; // 权限对象
	/**
	 * These keys are field names inside the permission JSON read by getAclAttr; ACL_OBJ is instead
	 * the session attribute that holds the whole JSON text.
	 */
	public static final String ACL_STATUS = "ACL_STATUS"; // 授权状态
	public static final String ACL_MSG = "ACL_MSG"; // 授权信息
	public static final String ACL_URI_LIST = "ACL_URI_LIST"; // URL授权列表
	public static final String ACL_MENU_LIST = "ACL_MENU_LIST"; // MENU PERMISSION LIST
	public static final String ACL_USER_ID = "ACL_USER_ID";
	public static final String ACL_USER_NAME = "ACL_USER_NAME";
	public static final String ACL_REAL_USER_NAME = "ACL_REAL_USER_NAME";
	public static final String ACL_USER_ROLE = "ACL_USER_ROLE";
	public static final String ACL_USER_ORG = "ACL_USER_ORG";
	public static final String ACL_USER_ORG_NAME = "ACL_USER_ORG_NAME";
	public static final String ACL_USER_REAL_ORG = "ACL_USER_REAL_ORG";
	public static final String ACL_USER_ORG_TEST_TYPE = "ACL_USER_ORG_TEST_TYPE";
	public static final String ACL_USER_GENDER = "ACL_USER_GENDER";
	public static final String ACL_USER_PHONE = "ACL_USER_PHONE";
	public static final String ACL_USER_EMAIL = "ACL_USER_EMAIL";
	public static final String ACL_USER_ORG_LEVEL = "ACL_USER_ORG_LEVEL";
	public static final String ACL_USER_ORG_ADDR = "ACL_USER_ORG_ADDR";

	public static final String ENCODE_UTF_8 = "UTF-8";

	// 使用ThreadLocal存储认证对象
	private final static ThreadLocal<JSONObject> aclObj = new ThreadLocal<JSONObject>();

	/**
	 * 缓存权限信息到用户session
	 *
	 * @param request
	 * @param acl
	 */
	public static void cacheAcl(final HttpServletRequest request, final JSONObject acl) {
		// With no session the assertion comes from the request attribute and the JSON lives only
		// on this thread, so it is lost at clearAcl.
		HttpSession session = request.getSession(false);
		Assertion assertion = (Assertion) (session == null ? request.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) : session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION));
		// AssertionHolder is the CAS client's thread-bound assertion store, so CAS helpers called
		// later on this thread see this user until clearAcl clears it.
		AssertionHolder.setAssertion(assertion);
		if (session != null)
			session.setAttribute(ACL_OBJ, acl.toString());

		aclObj.set(acl);
	}

	/**
	 * 判断是否已存在user权限信息
	 *
	 * @param request
	 * @return
	 */
	public static boolean hasAcl(final HttpServletRequest request) {
		boolean has = false;
		if (request.getSession(false) != null && request.getSession(false).getAttribute(ACL_OBJ) != null) {
			has = true;
			// Fills the ThreadLocal only when it is empty, so an acl already set on this thread is
			// not replaced by the session copy; the result is true whenever the session holds
			// ACL_OBJ.
			if (aclObj.get() == null) {
				String acl = (String) request.getSession(false).getAttribute(ACL_OBJ);
				aclObj.set(JSONObject.fromObject(acl));
			}
		}
		return has;
	}

	/**
	 * 验证权限是否有效
	 *
	 * @param request
	 * @return
	 */
	public static boolean validateAcl(final HttpServletRequest request) {
		Object status = getStatus();
		// Only a status whose text, trimmed and compared ignoring case, equals "true" passes:
		// Boolean true, "TRUE " and "true" pass, while null, "false" or "1" fail. The request
		// argument is not read.
		return null == status || !String.valueOf(status).trim().equalsIgnoreCase("true") ? false : true;
	}

	/**
	 * 获取权限属性值
	 *
	 * @param attrName
	 * @return
	 */
	public static Object getAclAttr(final String attrName) {
		Object aclAttr = null;
		JSONObject acl = aclObj.get();
		// Returns null both when no acl is bound to this thread and when the key is absent, so
		// callers cannot tell the two apart.
		if (acl != null && acl.get(attrName) != null)
			aclAttr = acl.get(attrName);
		return aclAttr;
	}

	/**
	 * 获取授权状态
	 *
	 * @return
	 */
	public static Object getStatus() {
		return getAclAttr(ACL_STATUS);
	}

	/**
	 * 获取授权消息
	 *
	 * @return
	 */
	public static Object getMsg() {
		return getAclAttr(ACL_MSG);
	}

	/**
	 * 获取URI权限列表
	 *
	 * @return
	 */
	public static Object getUriList() {
		// Expected to be a JSON array, since AuthorizationFilter casts it to JSONArray.
		return getAclAttr(ACL_URI_LIST);
	}

	/** 获取用户权限菜单列表 */
	public static Object getMenuList() {
		return getAclAttr(ACL_MENU_LIST);
	}

	public static Object getUserId() {
		return getAclAttr(ACL_USER_ID);
	}

	public static Object getUserName() {
		return getAclAttr(ACL_USER_NAME);
	}

	public static Object getRealUserName() {
		return getAclAttr(ACL_REAL_USER_NAME);
	}

	public static Object getUserRole() {
		return getAclAttr(ACL_USER_ROLE);
	}

	public static Object getUserOrg() {
		return getAclAttr(ACL_USER_ORG);
	}

	public static Object getUserOrgName() {
		return getAclAttr(ACL_USER_ORG_NAME);
	}

	public static Object getUserOrgLevel() {
		return getAclAttr(ACL_USER_ORG_LEVEL);
	}

	public static void clearAcl() {
		// Called from AuthorizationFilter's finally block so neither thread-bound value outlives
		// the request.
		AssertionHolder.clear();
		aclObj.set(null);
	}

	/**
	 * package: <Request Mapping URI> Regex
	 *
	 * @param uri
	 * @return
	 */
	public static boolean isService(final String uri) {
		// String.matches requires the pattern to cover the whole URI; a blank URI returns false
		// before the pattern property is read.
		return CommonUtils.isNotBlank(uri) && uri.matches(SSOPropertyUtils.get("uri.pattern.service"));
	}

	/**
	 * package: <Html URI> Regex
	 *
	 * @param uri
	 * @return
	 */
	public static boolean isHTML(final String uri) {
		return CommonUtils.isNotBlank(uri) && uri.matches(SSOPropertyUtils.get("uri.pattern.html"));
	}

	/**
	 * package: <Logout URI> Regex
	 *
	 * @param uri
	 * @return
	 */
	public static boolean isLogout(final String uri) {
		return CommonUtils.isNotBlank(uri) && uri.matches(SSOPropertyUtils.get("uri.pattern.logout"));
	}

	/**
	 * package: <CertLogin URI> Regex
	 *
	 * @param uri
	 * @return
	 */
	public static boolean isCertLogin(final String uri) {
		return CommonUtils.isNotBlank(uri) && uri.matches(SSOPropertyUtils.get("uri.pattern.cert.login"));
	}

	/**
	 * Returns null when there is no session, no assertion or no principal; it never creates a
	 * session.
	 */
	public static String getPrincipal(final HttpServletRequest request) {
		String principal = null;
		final HttpSession session = request.getSession(false);
		final Assertion assertion = session != null ? (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) : null;
		if (assertion != null && assertion.getPrincipal() != null) {
			principal = assertion.getPrincipal().getName();
		}
		return principal;
	}

	/**
	 * 单位名称
	 *
	 * @return
	 */
	public static Object getUserRealOrg() {
		return getAclAttr(ACL_USER_REAL_ORG);
	}

	/**
	 * 单位类型
	 *
	 * @return
	 */
	public static Object getUserOrgTestType() {
		return getAclAttr(ACL_USER_ORG_TEST_TYPE);
	}

	/**
	 * 用户性别
	 *
	 * @return
	 */
	public static Object getUserGender() {
		return getAclAttr(ACL_USER_GENDER);
	}

	/**
	 * 用户邮箱
	 *
	 * @return
	 */
	public static Object getUserEmail() {
		return getAclAttr(ACL_USER_EMAIL);
	}

	/**
	 * 用户手机
	 *
	 * @return
	 */
	public static Object getUserPhone() {
		return getAclAttr(ACL_USER_PHONE);
	}

	/**
	 * 用户所在单位地址
	 *
	 * @return
	 */
	public static Object getUserOrgAddr() {
		return getAclAttr(ACL_USER_ORG_ADDR);
	}
}
