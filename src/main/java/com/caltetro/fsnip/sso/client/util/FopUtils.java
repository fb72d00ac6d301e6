/*
 * Calls permission endpoints on the CAS server through SSOClientUtil. Each method builds a
 * URL-encoded query string with ReportUtils.encodeUrl and sends it to the current service base URL
 * plus a "/perm/..." path, using POST, PUT or GET. The reply is parsed as a JSON object whose
 * boolean status field decides the outcome.
 */
package com.caltetro.fsnip.sso.client.util;

import com.caltetro.fsnip.sso.client.vo.PermissionVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class FopUtils {

	public static boolean saveFopPermission(final String sysName, final String permIdentity, final String version, final String application) {
		StringBuilder queryString = new StringBuilder();
		queryString.append("sysName=" + ReportUtils.encodeUrl(sysName));
		queryString.append("&application=" + ReportUtils.encodeUrl(application));
		queryString.append("&version=" + ReportUtils.encodeUrl(version));
		queryString.append("&permIdentity=" + ReportUtils.encodeUrl(permIdentity));
		// The reply must be a JSON object carrying a status field; its boolean becomes the return
		// value.
		String result = SSOClientUtil.send(SSOClientUtil.getServiceURLOfCurrentCAS() + "/perm/saveFopPerm", SSOClientUtil.POST, queryString.toString());
		JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
		if (response.getBoolean("status"))
			return true;
		return false;
	}

	public static boolean saveClientPermission(final String appkey, final String perms) {
		StringBuilder queryString = new StringBuilder();
		queryString.append("appkey=" + ReportUtils.encodeUrl(appkey));
		queryString.append("&perms=" + ReportUtils.encodeUrl(perms));
		// Unlike the save above, this call uses PUT.
		String result = SSOClientUtil.send(SSOClientUtil.getServiceURLOfCurrentCAS() + "/perm/saveClientPerm", SSOClientUtil.PUT, queryString.toString());
		JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
		if (response.getBoolean("status"))
			return true;
		return false;
	}

	public static Map<String, List<PermissionVO>> getAllFopPermission(final String appkey, final String application) {
		Map<String, List<PermissionVO>> map = new HashMap<String, List<PermissionVO>>();
		List<PermissionVO> pers = new ArrayList<PermissionVO>();
		StringBuilder queryString = new StringBuilder();
		queryString.append("appkey=" + ReportUtils.encodeUrl(appkey));
		queryString.append("&application=" + ReportUtils.encodeUrl(application));
		String result = SSOClientUtil.send(SSOClientUtil.getServiceURLOfCurrentCAS() + "/perm/getAllFopPerm", SSOClientUtil.GET, queryString.toString());
		JSONObject response = (JSONObject) JSONSerializer.toJSON(result);
		if (response.getBoolean("status")) {
			JSONArray permissions = response.getJSONArray("result");
			if (permissions.size() > 0) {
				for (int i = 0; i < permissions.size(); i++) {
					// Builds one PermissionVO per element of result from appName, isGranted,
					// identity, permissionId and version, narrowing version from double to float.
					JSONObject obj = permissions.getJSONObject(i);
					PermissionVO pvo = new PermissionVO();
					pvo.setAppName(obj.getString("appName"));
					pvo.setGranted(obj.getBoolean("isGranted"));
					pvo.setIdentity(obj.getString("identity"));
					pvo.setPermissionId(obj.getInt("permissionId"));
					pvo.setVersion((float) obj.getDouble("version"));
					pers.add(pvo);
				}
			}
		}
		// The map always has exactly one entry keyed by appkey; its list is empty when status is
		// false or result is empty.
		map.put(appkey, pers);
		return map;
	}

}
