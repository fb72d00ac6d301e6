package sso.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stand-in for the SSO server (stubs/, not shipped in the jar), mapped at /cas/* in the example: it signs
 * users in, and answers the permission web service and the services that the project's filters and
 * utilities call. Users, organisations and roles come from sso-server-data.json; tickets, FOP
 * permissions and reports are what it was sent, kept in memory.
 */
public class SSOServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private JSONArray users;
	private JSONArray organizations;
	private JSONArray roles;

	/** service ticket -> the user it was issued to */
	private final Map<String, String> tickets = new HashMap<String, String>();

	/** FOP permissions saved, each with appName, application, identity, version, permissionId */
	private final JSONArray fopPermissions = new JSONArray();

	/** appkey -> identities of the FOP permissions granted to it */
	private final Map<String, Set<String>> grants = new HashMap<String, Set<String>>();

	/** report number -> the report posted */
	private final Map<String, byte[]> reports = new HashMap<String, byte[]>();

	@Override
	public void init() throws ServletException {
		try {
			InputStream in = getClass().getClassLoader().getResourceAsStream("sso-server-data.json");
			JSONObject data = JSONObject.fromObject(new String(read(in), "UTF-8"));
			users = data.getJSONArray("users");
			organizations = data.getJSONArray("organizations");
			roles = data.getJSONArray("roles");
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		String last = path.substring(path.lastIndexOf('/') + 1);
		resp.setCharacterEncoding("UTF-8");
		JSONObject answer = new JSONObject();
		if (path.equals("/login")) {
			login(req, resp);
			return;
		} else if (path.equals("/serviceValidate")) {
			// The ticket is looked up without being removed, and the service parameter is never
			// compared, so one ticket validates any number of times for any service; the answer is
			// the bare user name or an empty body. A CAS server following its protocol accepts a
			// service ticket for only one validation, for the service it was issued to, and
			// answers with an XML document.
			String user = tickets.get(req.getParameter("ticket"));
			resp.getWriter().write(user == null ? "" : user);
			return;
		} else if (path.equals("/logout")) {
			// Nothing is ended here: the issued tickets stay valid and only a page is shown,
			// whereas a CAS server's /logout ends the single sign-on session.
			String service = String.valueOf(req.getParameter("service")).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			resp.setContentType("text/html");
			resp.getWriter().write("<html><body><p>You have signed out.</p><a href=\"" + service + "\">Sign in again</a></body></html>");
			return;
		} else if (path.equals("/webservice/permission")) {
			answer = acl(req);
		} else if (path.equals("/webservice/permission/html")) {
			answer = html(req);
		} else if (path.equals("/webservice/permission/api")) {
			JSONObject user = find(users, "userName", req.getParameter("userName"));
			JSONArray apis = collect(roles(user == null ? -1 : user.get("id"), req.getParameter("application")), "apis");
			resp.setContentType("application/json");
			resp.getWriter().write(apis.toString());
			return;
		} else if (path.startsWith("/webservice/users/organization/")) {
			String[] part = path.split("/");
			JSONArray found = new JSONArray();
			for (Object user : users)
				if (String.valueOf(((JSONObject) user).get("organization")).equals(part[4])
						&& !roles(((JSONObject) user).get("id"), last).isEmpty())
					found.add(view((JSONObject) user));
			answer.put("status", find(organizations, "id", part[4]) != null);
			answer.put("result", found);
		} else if (path.startsWith("/service/user/byrole/")) {
			JSONObject role = find(roles, "id", last);
			JSONArray found = new JSONArray();
			for (Object id : role == null ? new JSONArray() : role.getJSONArray("users"))
				found.add(view(find(users, "id", String.valueOf(id))));
			answer.put("status", role != null);
			answer.put("users", found);
		} else if (path.startsWith("/service/user/")) {
			JSONObject user = find(users, "id", last);
			answer.put("status", user != null);
			if (user != null)
				answer.put("user", view(user));
		} else if (path.startsWith("/service/role/applicationRoles/")) {
			JSONArray found = roles(null, last);
			answer.put("status", !found.isEmpty());
			answer.put("result", found);
		} else if (path.startsWith("/service/role/")) {
			JSONObject role = find(roles, "id", last);
			answer.put("status", role != null);
			if (role != null)
				answer.put("role", role);
		} else if (path.equals("/service/cert/login")) {
			JSONObject user = find(users, "cert", req.getParameter("cert"));
			answer.put("status", user != null);
			if (user != null)
				answer.put("userName", user.get("userName"));
		} else if (path.equals("/service/cert/login/validate")) {
			JSONObject user = find(users, "cert", req.getParameter("cert"));
			answer.put("status", user != null && user.getString("userName").equals(req.getParameter("principal")));
		} else if (path.startsWith("/service/perm/")) {
			answer = fop(last, req);
		} else if (path.equals("/service/report/sign") && find(users, "id", req.getParameter("userId")) != null) {
			String[] names = { "userId", "reportNo", "reportName", "callback", "isRefresh", "multiSign" };
			for (String name : names)
				answer.put(name, req.getParameter(name));
			reports.put(req.getParameter("reportNo"), read(req.getInputStream()));
			answer.put("size", reports.get(req.getParameter("reportNo")).length);
			answer.put("download", "/service/report/download?reportNo=" + req.getParameter("reportNo"));
			answer.put("status", true);
		} else if (path.equals("/service/report/download") && reports.containsKey(req.getParameter("reportNo"))) {
			resp.setContentType("application/octet-stream");
			resp.getOutputStream().write(reports.get(req.getParameter("reportNo")));
			return;
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Nothing at " + path);
			return;
		}
		resp.setContentType("application/json");
		resp.getWriter().write(answer.toString());
	}

	/** A plain sign-in form; on a right password, back to the service with a new ticket */
	private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String service = req.getParameter("service");
		String userName = req.getParameter("username");
		JSONObject user = find(users, "userName", userName);
		if (user != null && user.getString("password").equals(req.getParameter("password"))) {
			String ticket = "ST-" + UUID.randomUUID();
			tickets.put(ticket, userName);
			resp.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
			return;
		}
		resp.setContentType("text/html");
		resp.getWriter().write("<html><body><h1>Sign in</h1>" + (userName != null ? "<p>Wrong user name or password.</p>" : "")
				+ "<form method=\"post\">User <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
				+ " <button>Sign in</button></form></body></html>");
	}

	/** The user that the request's ticket was issued to, when it is the userName asked about */
	private JSONObject ticketUser(HttpServletRequest req) {
		String userName = req.getParameter("userName");
		return userName != null && userName.equals(tickets.get(req.getParameter("ticket"))) ? find(users, "userName", userName) : null;
	}

	/**
	 * The roles that the ticket's user holds in the application; the answer gets the status under
	 * statusKey and, when there are none, why under errorKey
	 */
	private JSONArray userRoles(HttpServletRequest req, JSONObject user, JSONObject answer, String statusKey, String errorKey) {
		JSONArray userRoles = roles(user == null ? -1 : user.get("id"), req.getParameter("application"));
		answer.put(statusKey, String.valueOf(!userRoles.isEmpty()));
		if (userRoles.isEmpty())
			answer.put(errorKey, user == null ? "Ticket not issued to the user" : "No role in the application");
		return userRoles;
	}

	/** The ACL of webservice/permission */
	private JSONObject acl(HttpServletRequest req) {
		JSONObject acl = new JSONObject();
		JSONObject user = ticketUser(req);
		JSONArray userRoles = userRoles(req, user, acl, "ACL_STATUS", "ACL_MSG");
		if (userRoles.isEmpty())
			return acl;
		JSONObject org = find(organizations, "id", user.getString("organization"));
		acl.put("ACL_MSG", "OK");
		acl.put("ACL_URI_LIST", collect(userRoles, "uris"));
		if ("true".equals(req.getParameter("menu")))
			acl.put("ACL_MENU_LIST", collect(userRoles, "menus"));
		acl.put("ACL_USER_ID", user.get("id"));
		acl.put("ACL_USER_NAME", user.get("userName"));
		acl.put("ACL_REAL_USER_NAME", user.get("realUserName"));
		acl.put("ACL_USER_ROLE", ids(userRoles));
		acl.put("ACL_USER_GENDER", user.get("gender"));
		acl.put("ACL_USER_PHONE", user.get("phone"));
		acl.put("ACL_USER_EMAIL", user.get("email"));
		acl.put("ACL_USER_ORG", org.get("id"));
		acl.put("ACL_USER_ORG_NAME", org.get("name"));
		acl.put("ACL_USER_REAL_ORG", org.get("realName"));
		acl.put("ACL_USER_ORG_TEST_TYPE", org.get("testType"));
		acl.put("ACL_USER_ORG_LEVEL", org.get("level"));
		acl.put("ACL_USER_ORG_ADDR", org.get("address"));
		return acl;
	}

	/** The page permissions of webservice/permission/html */
	private JSONObject html(HttpServletRequest req) {
		JSONObject answer = new JSONObject();
		JSONObject user = ticketUser(req);
		JSONArray userRoles = userRoles(req, user, answer, "STATUS", "ERROR");
		if (userRoles.isEmpty())
			return answer;
		JSONArray pages = new JSONArray();
		for (Object page : collect(userRoles, "pages"))
			pages.add(String.valueOf(page).toLowerCase());
		answer.put("HTML_LIST", pages);
		if ("true".equals(req.getParameter("menu")))
			answer.put("MENU_LIST", collect(userRoles, "menus"));
		answer.put("USERID", user.get("id"));
		answer.put("USERROLE", ids(userRoles));
		answer.put("USERORGANIZATION", user.get("organization"));
		return answer;
	}

	/** saveFopPerm, saveClientPerm and getAllFopPerm */
	private JSONObject fop(String action, HttpServletRequest req) throws IOException {
		JSONObject answer = new JSONObject();
		String application = param(req, "application");
		boolean known = !roles(null, application).isEmpty();
		if (action.equals("saveFopPerm") && known) {
			JSONObject permission = new JSONObject();
			permission.put("appName", param(req, "sysName"));
			permission.put("application", application);
			permission.put("identity", param(req, "permIdentity"));
			permission.put("version", param(req, "version"));
			permission.put("permissionId", fopPermissions.size() + 1);
			fopPermissions.add(permission);
		} else if (action.equals("saveClientPerm")) {
			Set<String> identities = new HashSet<String>();
			for (String identity : String.valueOf(param(req, "perms")).split(","))
				if (find(fopPermissions, "identity", identity.trim()) != null)
					identities.add(identity.trim());
			known = !identities.isEmpty();
			if (known)
				grants.put(param(req, "appkey"), identities);
		} else if (action.equals("getAllFopPerm") && known) {
			Set<String> granted = grants.get(param(req, "appkey"));
			JSONArray result = new JSONArray();
			for (Object o : fopPermissions) {
				JSONObject permission = JSONObject.fromObject(o);
				if (application.equals(permission.get("application"))) {
					permission.put("isGranted", granted != null && granted.contains(permission.getString("identity")));
					result.add(permission);
				}
			}
			answer.put("result", result);
		}
		answer.put("status", known);
		return answer;
	}

	/** A request parameter, or the field of the JSON body */
	private String param(HttpServletRequest req, String name) throws IOException {
		String value = req.getParameter(name);
		if (value == null && String.valueOf(req.getContentType()).startsWith("application/json")) {
			if (req.getAttribute("json") == null)
				req.setAttribute("json", JSONObject.fromObject(new String(read(req.getInputStream()), "UTF-8")));
			value = ((JSONObject) req.getAttribute("json")).optString(name, null);
		}
		return value;
	}

	/** The roles of an application (all when null) that the user holds (any when null) */
	private JSONArray roles(Object userId, String application) {
		JSONArray found = new JSONArray();
		for (Object o : roles) {
			JSONObject role = (JSONObject) o;
			if ((application == null || application.equals(role.get("application")))
					&& (userId == null || role.getJSONArray("users").contains(userId)))
				found.add(role);
		}
		return found;
	}

	/** The values of the roles' lists under key, each once */
	private static JSONArray collect(JSONArray roles, String key) {
		JSONArray values = new JSONArray();
		for (Object role : roles)
			for (Object value : ((JSONObject) role).getJSONArray(key))
				if (!values.contains(value))
					values.add(value);
		return values;
	}

	/** The roles' ids as "1,2" */
	private static String ids(JSONArray roles) {
		StringBuilder ids = new StringBuilder();
		for (Object role : roles)
			ids.append(ids.length() > 0 ? "," : "").append(((JSONObject) role).get("id"));
		return ids.toString();
	}

	/** The first object whose value under key reads as value */
	private static JSONObject find(JSONArray array, String key, String value) {
		for (Object o : array)
			if (String.valueOf(((JSONObject) o).get(key)).equals(value))
				return (JSONObject) o;
		return null;
	}

	/** A user as the services show it: no password or certificate */
	private static JSONObject view(JSONObject user) {
		JSONObject view = JSONObject.fromObject(user);
		view.remove("password");
		view.remove("cert");
		return view;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
