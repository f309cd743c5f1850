/*
 * Parses the server-list JSON into VelverelServer objects and a matching list of ImageInfo cells
 * for the pager. Servers are ordered newest last-login first. A server with filter set is shown
 * only if one of its channel packages is installed, and if that leaves nothing, every server is
 * shown. Results go into static lists here and in CommonUtil, so each call replaces the last.
 */
package name.wwd.update;

import android.content.Context;
import android.util.Log;

import com.velverel.initerzhan.bean.VelverelChannel;
import com.velverel.initerzhan.bean.VelverelGameversion;
import com.velverel.initerzhan.bean.VelverelServer;
import com.velverel.initerzhan.bean.VelverelServerStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsontrUtil {
	
	/**
	 * Holds every parsed server in JSON order, filtered ones included; the indices in pinsort
	 * point into it.
	 */
	public static ArrayList<VelverelServer> dataserverList = new ArrayList<VelverelServer>();
	public static ArrayList<ImageInfo> jsontobean(Context context,String json) {
		// Clears both static lists first, so a parse replaces the previous list rather than
		// appending to it.
		dataserverList.clear();
		CommonUtil.serverList.clear();
		ArrayList<ImageInfo> data = new ArrayList<ImageInfo>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			long[] insort = new long[jsonArray.length()];// 建立跟排序数组相统一的数组；
			int[] pinsort = new int[jsonArray.length()];// 在数组中添加location值，跟排序数组相统一；
			CommonUtil.serviceNames = new String[jsonArray.length()];
			CommonUtil.serviceHuodongs = new String[jsonArray.length()];
			CommonUtil.serviceluntan = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				VelverelServer mServer = new VelverelServer();
				ArrayList<VelverelChannel> mChannellist = new ArrayList<VelverelChannel>();
				VelverelServerStatus mServerStatus = new VelverelServerStatus();
				mServer.setChannellist(mChannellist);
				mServer.setServerStatus(mServerStatus);
				JSONObject jsonObj = (JSONObject) jsonArray.get(i);
				if(jsonObj.has("serverName")) {
					mServer.setServerName(jsonObj.getString("serverName"));
				}
				
				if(jsonObj.has("filter")) {
					mServer.setFilter(jsonObj.getBoolean("filter"));
				}
				
				// serverStatus, channelVoList and the three channel strings are required. A
				// missing key throws JSONException, and the catch below discards the whole parse.
				JSONObject serverStatusJon = jsonObj.getJSONObject("serverStatus");
				if(serverStatusJon.has("id")) {
					mServerStatus.setId(serverStatusJon.getInt("id"));
				}
				JSONArray channelVoList = jsonObj.getJSONArray("channelVoList");
				for (int j = 0; j < channelVoList.length(); j++) {
					JSONObject channelobj = (JSONObject) channelVoList.get(j);
					VelverelChannel mChannel = new VelverelChannel();
					mChannel.setChannlePackageName(channelobj.getString("channlePackageName"));
					mChannel.setActivtiyURL(channelobj.getString("activtiyURL"));
					mChannel.setBbsURL(channelobj.getString("bbsURL"));
					mChannellist.add(mChannel);
				}
				// pinsort starts as the identity. insort holds each server's last-login time,
				// which is 0 if the server was never entered.
				pinsort[i] = i;
				insort[i] = CommonUtil.getLastgame(context, mServer.getServerName());
				if(insort[i] > 0) {
					mServer.setZuijindenglu("最近登录");
				} else {
					mServer.setZuijindenglu("");
				}
				dataserverList.add(mServer);
			}
			
			// Sorts the times ascending and moves the indices with them, so reading pinsort from
			// the end gives newest first. For example, times [0, 500, 200] give pinsort [0, 2, 1],
			// and the display order becomes servers 1, 2, 0.
			doChooseSort(insort, pinsort);
			CommonUtil.serverList.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				VelverelServer myServer = dataserverList.get(pinsort[jsonArray.length() - 1 - i]);
				if(myServer.isFilter()) {
					// A filtered server is added only when one of its channel packages is
					// installed; otherwise it is skipped.
					addChooseCHannel(context, myServer, i, data);
				} else {
					notCHannel(myServer, i, data);
				}
			}
			// If filtering hid every server, all servers are listed unfiltered in the same order,
			// so the pager is not left empty while servers exist.
			if(data.size() < 1) {
				for (int i = 0; i < jsonArray.length(); i++) {
					VelverelServer myServer = dataserverList.get(pinsort[jsonArray.length() - 1 - i]);
					notCHannel(myServer, i, data);
				}
			}
			// Rewrites the first data.size() slots of the name arrays in display order.
			for (int hh = 0; hh < data.size(); hh++) {
				CommonUtil.serviceNames[hh] = data.get(hh).imageMsg;
				CommonUtil.serviceHuodongs[hh] = data.get(hh).imageMsg;
				CommonUtil.serviceluntan[hh] = data.get(hh).imageMsg;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// 列表不完整时按没有服务器处理，不留半份数据
			dataserverList.clear();
			CommonUtil.serverList.clear();
			data.clear();
		}
		return data;
	}

	/**
	 * Adds the server once, at its first installed channel. The cell index is that channel's
	 * position, not the display slot, and i is not used.
	 */
	public static void addChooseCHannel(Context context,VelverelServer myServer, int i,
			ArrayList<ImageInfo> data) {
		for (int jj = 0; jj < myServer.getChannellist().size(); jj++) {
			VelverelGameversion mVelverelGameversion = new VelverelGameversion();
			mVelverelGameversion.setPackageName(myServer.getChannellist().get(jj).getChannlePackageName());
			if (CommonUtil.hasInitApk(context, mVelverelGameversion)) {
				CommonUtil.serverList.add(myServer);
				data.add(new ImageInfo(myServer.getServerName(),myServer.getZuijindenglu(), myServer.getServerStatus().getId(),
						jj));
				break;
			}
		}
	}

	/**
	 * Always adds the server; i is both its display slot and its cell index.
	 */
	public static void notCHannel(VelverelServer myServer, int i, ArrayList<ImageInfo> data) {
		CommonUtil.serviceNames[i] = myServer.getServerName();
		CommonUtil.serviceHuodongs[i] = myServer.getServerName();
		CommonUtil.serviceluntan[i] = myServer.getServerName();
		CommonUtil.serverList.add(myServer);
		data.add(new ImageInfo(myServer.getServerName(),
				myServer.getZuijindenglu(), myServer.getServerStatus().getId(), i));
	}
	
	  /**
	   * Selection sort in ascending order. Every swap is mirrored in pinsort, so each time stays
	   * paired with its server index; each value is logged as it is placed.
	   */
	  static void doChooseSort(long src[], int pinsort[])//简单选择排序
    {
        int len = src.length, pintemp = 0, j = 0;
        long temp = 0;
        for (int i = 0; i < len; i++)
        {
        	int smallestLocation = i; // 最小值位置
            temp = src[i];
            pintemp = pinsort[i];
            for ( j = i + 1; j < len; j++)
            {
                if (src[j] < temp)
                {
                	smallestLocation=j;
                    temp = src[j];
                    pintemp = pinsort[j];
                }
            }

            src[smallestLocation]=src[i];
            pinsort[smallestLocation]=pinsort[i];
            
            src[i]=temp;
            pinsort[i]=pintemp;
            
            Log.e("long", "src:"+ src[i]);
            Log.e("long", "pinsort[:"+ pinsort[i]);
        }
    }

}
