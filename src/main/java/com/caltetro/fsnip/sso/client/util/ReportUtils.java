/*
 * Sends reports to the signing service under the CAS server and downloads signed data back, using
 * Commons HttpClient. The target is the casServerUrlPrefix system property with the service path
 * appended directly, so service needs its own leading slash when the prefix has none. Both calls
 * return the response body on HTTP 200 and null on any other status or exception, releasing the
 * connection in every case. encodeUrl is package-visible and also used by FopUtils.
 */
package com.caltetro.fsnip.sso.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 报告集中签名或者下载客户端，负责与报告集中签名srevice通信,发送请求并接收返回结果
 *
 */
public class ReportUtils {

	private static final Log log = LogFactory.getLog(ReportUtils.class);

	/**
	 * Same value as AccessUtils.ACL_OBJ.
	 */
	public static final String ACL_OBJ = "ACL_OBJ"; // 权限对象


	/**
	 * 将数据签名
	 *
	 * @param service
	 *            servelt path
	 * @param userId
	 * @param reportNo
	 * @param reportName
	 * @param report
	 * @param callbackUrl
	 *            签名完成后回调地址
	 * @param isRefresh
	 * @param multi
	 *            true代表多种类型签名
	 * @param userAgent
	 *            客户端标识
	 * @return
	 */
	public static String signReport(final String service, final String userId, final String reportNo, final String reportName,
			final InputStream report, final String callbackUrl, final Boolean isRefresh, final Boolean multi, final String userAgent) {
		String result = null;
		StringBuilder signUrl = new StringBuilder();
		signUrl.append(System.getProperty("casServerUrlPrefix"));
		signUrl.append(service);
		signUrl.append("?userId=" + encodeUrl(userId));
		signUrl.append("&reportNo=" + encodeUrl(reportNo));
		signUrl.append("&reportName=" + encodeUrl(reportName));
		signUrl.append("&callback=" + encodeUrl(callbackUrl));
		signUrl.append("&isRefresh=" + isRefresh);
		signUrl.append("&multiSign=" + multi);

		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(signUrl.toString());
		method.addRequestHeader("user-agent", userAgent);
		// The stream is sent as the POST body; this method never closes it, while the File
		// overload closes the stream it opens.
		method.setRequestEntity(new InputStreamRequestEntity(report));
		try {
			int returnCode = client.executeMethod(method);
			if (returnCode == HttpStatus.SC_OK) {
				result = method.getResponseBodyAsString();
			} else
				log.error("Http request failed:" + returnCode);
		} catch (Exception e) {
			// Only a fixed message is logged, without the exception, and null is returned.
			log.error("Http connection failed");
			return result;
		} finally {
			method.releaseConnection();
		}

		return result;
	}

	public static String signReport(final String service, final String userId, final String reportNo, final File report, final String url, final Boolean isRefresh, final Boolean multi, final String userAgent) {
		String reportName = null;
		InputStream reportData = null;
		try {
			// A null file passes a null name and a null stream on to the stream overload.
			if (report != null) {
				reportName = report.getName();
				reportData = new FileInputStream(report);
			}
		} catch (FileNotFoundException e) {
			log.error("", e);
			// A missing file returns null without sending any request.
			return null;
		}
		try {
			return signReport(service, userId, reportNo, reportName, reportData, url, isRefresh, multi, userAgent);
		} finally {
			// The stream is closed after the request whether or not it succeeded.
			if (reportData != null)
				try {
					reportData.close();
				} catch (IOException e) {
					log.error("", e);
				}
		}
	}

	/**
	 * 下载集中签名的签名数据
	 *
	 * @param service
	 *            servelt path
	 */
	public static byte[] downloadReport(final String service) {
		byte[] result = null;
		StringBuilder downloadURL = new StringBuilder();
		downloadURL.append(System.getProperty("casServerUrlPrefix"));
		downloadURL.append(service);

		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(downloadURL.toString());
		try {
			int returnCode = client.executeMethod(method);
			if (returnCode == HttpStatus.SC_OK) {
				// The body is returned as raw bytes rather than text.
				result = method.getResponseBody();
			} else
				log.error("Http request failed:" + returnCode);
		} catch (Exception e) {
			log.error("Http connection failed");
			return result;
		} finally {
			method.releaseConnection();
		}

		return result;
	}

	/** URL编码 */
	static String encodeUrl(final String url) {
		if (url == null)
			return null;
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

}
