package com.caltetro.fsnip.sso.client.util;

import com.caltetro.fsnip.sso.client.vo.AuthenticateInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.jasig.cas.client.util.CommonUtils;

public class SSOClientUtil {
    public static final short GET = 0;
    public static final short POST = 1;
    public static final short PUT = 2;
    public static final short DELETE = 3;
    public static final short OPTIONS = 4;
    public static final short HEAD = 5;
    public static final short TRACE = 6;

    private static String[] methodes = {"GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD", "TRACE"};
    private static ConcurrentMap<String,Map<String,JSONObject>> privilegeCache = new ConcurrentHashMap<String, Map<String,JSONObject>>();

    private static final String CAS_SERVER_URL_PREFIX = "casServerUrlPrefix";
    private static final String CAS_SERVER_SERVICE_PATTERN = "/service";
    private static final String CAS_SERVER_WEBSERVICE_PATTERN = "/webservice";
    private static final String CAS_CURRENT_APPLICATION = "application";

    private SSOClientUtil() {}

    /**
     * Get the Service URL of Current CAS SSO Server
     *
     * @return Service URL of Current CAS SSO Server
     */
    public static String getServiceURLOfCurrentCAS() {
        return System.getProperty(CAS_SERVER_URL_PREFIX)
                + CAS_SERVER_SERVICE_PATTERN;
    }

    /**
     * Get the Web Service URL of Current CAS SSO Server
     *
     * @return Web Service URL of Current CAS SSO Server
     */
    public static String getWebserviceURLOfCurrentCAS() {
        return System.getProperty(CAS_SERVER_URL_PREFIX)
                + CAS_SERVER_WEBSERVICE_PATTERN;
    }

    /**
     * Append one or more query strings to the request URL
     * The request query strings should be in name=Value format
     *
     * @param url request url
     * @param queryString a set of query strings
     * @return request url with request query strings
     */
    public static String appendQueryString(String url,
            String... queryString) {
        if (url == null || url.trim().length() == 0)
            return null;
        if (queryString == null || queryString.length == 0)
            return null;
        StringBuffer qs = new StringBuffer(queryString[0]);
        for (int i = 1; i < queryString.length; i++)
            qs.append("&").append(queryString[i]);
        if (url.endsWith("?"))
            return url + qs.toString();
        else
            return url + "?" + qs.toString();
    }

    /**
     * Get info from cache via the URI of the request
     */
    private static String getFromCache(HttpServletRequest request) {
        Map<String, JSONObject> privilege = getCurrentPrivilege(request);
        String final_URL = request.getRequestURI().substring(
                request.getRequestURI().indexOf(CAS_SERVER_SERVICE_PATTERN));
        if (hasCache(final_URL, privilege))
            return privilege.get(final_URL).toString();
        return null;
    }

    /**
     * Send the current request to SSO server
     */
    public static String send(HttpServletRequest request,
            short method, JSONObject json) {
        // get by the request URI in Map<String,JSONObject>
        String result = getFromCache(request);

        if (result != null)
            return result;

        String methodName = checkMethod(method);

        String url = request.getRequestURI().substring(
                request.getRequestURI().indexOf(CAS_SERVER_SERVICE_PATTERN));
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(System.getProperty(CAS_SERVER_URL_PREFIX));
        requestURL.append(url);
        return connect(requestURL.toString(), methodName, json);
    }

    /**
     * Send the current request to SSO server
     *
     * @param request current http servlet request
     * @param queryString HTTP query string
     * @return JSON string returned from SSO service
     */
    public static String send(HttpServletRequest request,
            short method, String queryString) {
        // get by the request URI in Map<String,JSONObject>
        String result = getFromCache(request);

        if (result != null)
            return result;

        String methodName = checkMethod(method);

        String url = request.getRequestURI().substring(
                request.getRequestURI().indexOf(CAS_SERVER_SERVICE_PATTERN));
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(System.getProperty(CAS_SERVER_URL_PREFIX));
        requestURL.append(url);
        return connect(requestURL.toString(), methodName, queryString);
    }

    /**
     * Send request via URL
     *
     * @param url request URL
     * @param method HTTP method
     * @param queryString HTTP query string
     * @return JSON string returned from SSO service
     */
    public static String send(String url, short method, String queryString) {
        return connect(url, checkMethod(method), queryString);
    }

    /**
     * Send the current request via URL to SSO server
     *
     * @param url request URL
     * @param method HTTP method
     * @param json JSON Object
     * @return JSON string returned from SSO service
     */
    public static String send(String url, short method, JSONObject json) {
        return connect(url, checkMethod(method), json);
    }

    /**
     * Send the request to SSO server via the proposed URL in proposed HTTP method
     *
     * @param url request url
     * @param method HTTP method
     * @param param post data,query string e.g:name=value&age=21
     * @return JSON string returned from SSO service
     */
    private static String connect(String url, String method, Object param) {
        URL targetUrl = null;
        HttpURLConnection urlCon = null;
        if (param != null && param instanceof String)
            url = url.endsWith("?") ? url + param : url + "?" + param;
        try {
            targetUrl = new URL(url);
            urlCon = (HttpURLConnection) targetUrl.openConnection();
            urlCon.setRequestMethod(method);
            if (param != null
                && !"".equals(param)
                && param instanceof String //ignore the JSON data
                && (method.equals("POST") || method.equals("PUT"))) {
                urlCon.addRequestProperty("Content-Length","0");
                urlCon.setDoOutput(true);
                urlCon.setRequestProperty("connection", "Keep-Alive");
                DataOutputStream os = new DataOutputStream(urlCon.getOutputStream());
                os.write("".getBytes("UTF-8"),0,0);
                os.flush();
                os.close();
            }
            if (param != null
                    && (param instanceof JSONObject || param instanceof JSON)) {
                urlCon.setDoOutput(true);
                urlCon.setRequestProperty("Content-type", "application/json");
                urlCon.getOutputStream().write(param.toString().getBytes("UTF-8"));
                urlCon.getOutputStream().flush();
                urlCon.getOutputStream().close();
            }
            InputStream in = urlCon.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line = rd.readLine();
            StringBuffer jsonResult = new StringBuffer();
            while (line != null) {
                jsonResult.append(line);
                line = rd.readLine();
            }
            rd.close();
            in.close();
            return jsonResult.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (urlCon != null)
                urlCon.disconnect();
        }
    }

    private static String checkMethod(short method) {
        return method >= GET && method <= TRACE ? methodes[method] : methodes[GET];
    }

    /**
     * Check if the uri is in privilege
     */
    public static boolean hasCache(String key,
            Map<String, JSONObject> privilege) {
        return privilege.containsKey(key);
    }

    private static Map<String,JSONObject> getCurrentPrivilege(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        if (!privilegeCache.containsKey(session.getId()))
            privilegeCache.putIfAbsent(session.getId(), new HashMap<String, JSONObject>());
        return privilegeCache.get(session.getId());
    }

    /**
     * Release the cache of a session that has ended
     *
     * @param sessionId id of the ended session
     */
    public static void releaseCache(String sessionId) {
        privilegeCache.remove(sessionId);
    }

    /**
     * 根据通过SSO获取的用户信息构建认证信息
     * 用户未登录或信息不完整时返回null
     */
    public static AuthenticateInfo validUser(HttpServletRequest req, HttpServletResponse rep) {
        AuthenticateInfo info = null;
        try {
            if (AccessUtils.getUserId() != null) {
                info = new AuthenticateInfo(Long.parseLong(AccessUtils.getUserId().toString()));
                info.setUserName(AccessUtils.getUserName().toString());
                info.setRealUserName(AccessUtils.getRealUserName().toString());
                info.setUserOrgName(AccessUtils.getUserOrgName().toString());
                info.setOrganization(Long.parseLong(AccessUtils.getUserOrg().toString()));
                for (String roleId : Arrays.asList(AccessUtils.getUserRole().toString().split(","))) {
                    info.getListOfRole().add(Long.parseLong(roleId));
                }
            }
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Validate the current user if he/she has logged into the SSO system
     *
     * @return id of the logged-in user, or 0 if nobody is logged in
     */
    public static Long validateUserHasLogin(HttpServletRequest req, HttpServletResponse rep) {
        if (AccessUtils.getUserId() != null)
            return Long.parseLong(AccessUtils.getUserId().toString());
        return 0L;
    }

    // get the user by id
    public static JSONObject getUserVoByID(Long id) {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getServiceURLOfCurrentCAS());
        requestURL.append("/user/" + id);
        String result =  CommonUtils.getResponseFromServer(requestURL.toString(), "UTF-8");
        JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
        return response.getJSONObject("user");
    }

    // get the role by id
    public static JSONObject getRoleVoByID(Long id) {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getServiceURLOfCurrentCAS());
        requestURL.append("/role/" + id);
        String result =  CommonUtils.getResponseFromServer(requestURL.toString(), "UTF-8");
        JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
        return response.getJSONObject("role");
    }

    // get the UserVo by role id
    public static JSONArray getUsersByRoleId(Long roleId) {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getServiceURLOfCurrentCAS());
        requestURL.append("/user/byrole/" + roleId);
        String result =  CommonUtils.getResponseFromServer(requestURL.toString(), "UTF-8");
        JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
        return (JSONArray) response.get("users");
    }

    // get the UserVo by organization id
    public static JSONArray getAccessUsersByOrg(Long organizationId) {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getWebserviceURLOfCurrentCAS());
        requestURL.append("/users/organization/" + organizationId + "/" + System.getProperty(CAS_CURRENT_APPLICATION));
        String result =  CommonUtils.getResponseFromServer(requestURL.toString(), "UTF-8");
        JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
        if(response.getBoolean("status")){
        	return (JSONArray) response.get("result");
        } else {
        	return null;
        }
    }

    // get RoleVo by application
    public static JSONArray getRoleVoByApplication() {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getServiceURLOfCurrentCAS());
        requestURL.append("/role/applicationRoles/" + System.getProperty(CAS_CURRENT_APPLICATION));
        String result =  CommonUtils.getResponseFromServer(requestURL.toString(), "UTF-8");
        JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
        if(response.getBoolean("status")){
        	return (JSONArray) response.get("result");
        } else {
        	return null;
        }

    }
}
