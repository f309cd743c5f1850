/*
 * Parses the JSON answer from the index request into a process-wide singleton. initInstance builds
 * a fresh object, fills loadUrl, serverItems, the update content and the crackers list, and only
 * then publishes it, so getInstance returns null until the first successful call. Missing keys
 * keep their defaults, and getServerItems returns an empty string before that first call.
 */
package name.wwd.update;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Master/client/index 的应答：公告页、更新信息、破解软件列表、服务器列表 */
public class ClientIndex {
	/** 正在下载更新 */
	public static boolean isUpdating = false;
	/**
	 * Replaced as a whole on each successful initInstance; a parse that throws leaves the previous
	 * instance in place.
	 */
	private static ClientIndex instance = null;

	public String loadUrl = "";
	public UpdateContent updateContent = new UpdateContent();
	public List<AndroidCrackers> crackers = new ArrayList<AndroidCrackers>();
	private String serverItems = "";

	public static class UpdateContent {
		public boolean needUpdate;
		public boolean mustUpdate;
		public boolean apkSignatureSame;
		public boolean usingDiffPatch;
		public long apkSize;
		public long patchSize;
		public int patchedApkVersionCode;
		public String oldApkMd5 = "";
		public String instrunciton = "";
		public String apkUrl = "";
		public String patchUrl = "";
	}

	public static class AndroidCrackers {
		public String packageName;
	}

	public static ClientIndex getInstance() {
		return instance;
	}

	public static void initInstance(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		ClientIndex index = new ClientIndex();
		index.loadUrl = jsonObject.optString("loadUrl", "");
		index.serverItems = jsonObject.optString("serverItems", "");
		// A missing or non-object updateContent leaves every field at its default: false, 0 or an
		// empty string.
		JSONObject content = jsonObject.optJSONObject("updateContent");
		if (content != null) {
			UpdateContent updateContent = index.updateContent;
			updateContent.needUpdate = content.optBoolean("needUpdate");
			updateContent.mustUpdate = content.optBoolean("mustUpdate");
			updateContent.apkSignatureSame = content.optBoolean("apkSignatureSame");
			updateContent.usingDiffPatch = content.optBoolean("usingDiffPatch");
			updateContent.apkSize = content.optLong("apkSize");
			updateContent.patchSize = content.optLong("patchSize");
			updateContent.patchedApkVersionCode = content.optInt("patchedApkVersionCode");
			updateContent.oldApkMd5 = content.optString("oldApkMd5", "");
			updateContent.instrunciton = content.optString("instrunciton", "");
			updateContent.apkUrl = content.optString("apkUrl", "");
			updateContent.patchUrl = content.optString("patchUrl", "");
		}
		JSONArray crackers = jsonObject.optJSONArray("crackers");
		for (int i = 0; crackers != null && i < crackers.length(); i++) {
			AndroidCrackers cracker = new AndroidCrackers();
			// Unlike the opt calls above, getJSONObject and getString throw JSONException when an
			// element is not an object or lacks packageName, which aborts the whole parse before
			// instance is set.
			cracker.packageName = crackers.getJSONObject(i).getString("packageName");
			index.crackers.add(cracker);
		}
		instance = index;
	}

	/** 服务器列表，写入erzhanserver.txt交给游戏；没有取到应答时为空 */
	public static String getServerItems() {
		return instance == null ? "" : instance.serverItems;
	}
}
