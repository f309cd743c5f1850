/*
 * Sends form-encoded requests over HttpURLConnection and reads the answer as UTF-8 text. An
 * IOException is logged and swallowed, so POST returns null and GET returns status 0 with a null
 * body. Both methods build their parameters through encode. Each disconnects its connection in
 * finally, whether the call succeeded or failed.
 */
package name.wwd.update;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HTTP {

	/** 提交表单，返回应答内容；连不上服务器时返回null */
	public static String POST(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// getOutputStream sends the request, so the method and headers set above must come
			// first; the body is the same key=value string that GET puts in its query.
			OutputStream out = conn.getOutputStream();
			out.write(encode(params).getBytes("UTF-8"));
			out.close();
			return IOUtils.toString(conn.getInputStream(), "UTF-8");
		} catch (IOException e) {
			Log.e("HTTP", "POST " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 返回 {状态码, 应答内容}；连不上服务器时应答内容为null */
	public static Object[] GET(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			String query = encode(params);
			// A null or empty params map gives an empty query, so no '?' is added and the URL is
			// used as given.
			conn = (HttpURLConnection) new URL(
					"".equals(query) ? url : url + "?" + query).openConnection();
			int statusCode = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream so the caller still gets
			// the server's text; getErrorStream may return null, which becomes an empty body.
			InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new Object[] { statusCode, in == null ? "" : IOUtils.toString(in, "UTF-8") };
		} catch (IOException e) {
			Log.e("HTTP", "GET " + url + ": " + e);
			return new Object[] { 0, null };
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Joins the entries in the map's iteration order as key=value pairs separated by '&', each
	 * side URL-encoded in UTF-8; for example {a: "x y", b: "1"} gives a=x+y&b=1, and a null map
	 * gives "".
	 */
	static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
