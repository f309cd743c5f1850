/*
 * Runs HTTP.GET off the main thread with the uri and parameters given to the constructor, and
 * returns that array unchanged as the task result.
 */
package name.wwd.update;

import android.os.AsyncTask;

import java.util.Map;

/** 后台GET请求，结果为 {状态码, 应答内容} */
public class DoGetTask extends AsyncTask<Void, Void, Object[]> {
	private String uri;
	private Map<String, String> httpParams;

	public DoGetTask(String uri, Map<String, String> httpParams) {
		this.uri = uri;
		this.httpParams = httpParams;
	}

	@Override
	protected Object[] doInBackground(Void... params) {
		return HTTP.GET(uri, httpParams);
	}
}
