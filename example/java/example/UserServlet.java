package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import com.caltetro.fsnip.sso.client.util.AccessUtils;
import com.caltetro.fsnip.sso.client.util.SSOClientUtil;

/**
 * The library's example: app code behind AuthorizationFilter. /app/me shows the signed-in user and
 * their menu; /app/service/... is forwarded to the SSO server's /service/... .
 */
public class UserServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json;charset=UTF-8");
		if (req.getRequestURI().contains("/service/")) {
			resp.getWriter().write(String.valueOf(SSOClientUtil.send(req, SSOClientUtil.GET, req.getQueryString())));
			return;
		}
		JSONObject me = new JSONObject();
		me.put("user", SSOClientUtil.validUser(req, resp));
		me.put("userId", SSOClientUtil.validateUserHasLogin(req, resp));
		me.put("email", AccessUtils.getUserEmail());
		me.put("menu", AccessUtils.getMenuList());
		resp.getWriter().write(me.toString());
	}
}
