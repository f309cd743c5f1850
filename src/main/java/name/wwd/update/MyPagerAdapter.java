/*
 * Shows the server cells four per page, each page a two-column GridView. A click is refused while
 * a download runs or when the server's status id is 3. Otherwise it picks the game package: an
 * installed channel package, the stored selection if it matches, or else the first channel at
 * version 0. It then stamps the login time, saves "versionCode:packageName" for DeleteReceiver and
 * opens UpdaterActivity. Cells index both data and CommonUtil.serverList by page*4+slot, so the
 * two must share one order.
 */
package name.wwd.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velverel.initerzhan.R;
import com.velverel.initerzhan.UpdaterActivity;
import com.velverel.initerzhan.bean.VelverelChannel;
import com.velverel.initerzhan.bean.VelverelGameversion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import name.wwd.util.LhzUtil;

public class MyPagerAdapter extends PagerAdapter {
	public static final String UPDATER_SERVICE = "WWD_UPDATER_SERVICE";
	Activity activity;
	ArrayList<ImageInfo> data;
	ViewGroup.LayoutParams params;
	Vibrator vibrator;
	/**
	 * The downloaded APK's name at the root of external storage; DeleteReceiver also uses it to
	 * delete the file after install.
	 */
	public static final String apkFileName = "erzhanqianxian.apk";
	File ExternalStorageDir;

	public MyPagerAdapter(Activity activity,
			ArrayList<ImageInfo> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public int getCount() {
		// Rounds size/4 up, with at least one page. For example, 9 cells give 8/4+1 = 3 pages and
		// 8 give 2; an empty list still gives 1, because -1/4 truncates to 0.
		return (data.size() - 1) / 4 + 1;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page object returned by instantiateItem is its own view.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int index) {
		// 获取容器
		View view = activity.getLayoutInflater().inflate(R.layout.grid, null);
		GridView gv = (GridView) view.findViewById(R.id.gridView1);
		gv.setNumColumns(2);
		gv.setVerticalSpacing(20);
		gv.setHorizontalSpacing(20);
		gv.setAdapter(new BaseAdapter() {
			int dataPosition;

			@Override
			public int getCount() {
				// Every page has four slots; getView hides any slot past the end of data.
				return 4;
			}

			@Override
			public Object getItem(int arg0) {
				return arg0;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a fresh view on each call; convertView is not reused.
				View view = LayoutInflater.from(activity).inflate(R.layout.grid_item,
						null);
				Log.e("position", position + "");
				// The slot maps to data index page*4+slot, and surplus slots on the last page are
				// set GONE.
				if (data.size() > index * 4 + position) {
					dataPosition = index * 4 + position;
					view = LayoutInflater.from(activity).inflate(R.layout.grid_item,
							null);
					ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
					iv.setImageResource(switchResource(data.get(dataPosition).bgId));
					TextView tv = (TextView) view.findViewById(R.id.msg);
					tv.setText(data.get(dataPosition).imageMsg);
					Log.e("dataPosition", dataPosition + "");
					Log.e("index", index + "");
					Log.e("imageMsg", data.get(dataPosition).imageMsg);
					tv.setTextColor(switchColor(data.get(dataPosition).bgId));
					TextView zuijin = (TextView) view.findViewById(R.id.zuijin);
					zuijin.setText(data.get(dataPosition).zuijin);
				} else {
					view.setVisibility(View.GONE);
				}

				return view;
			}

			// Maps the status id to a text colour; ids outside 0 to 5 get yellow.
			private int switchColor(int i) {
				int color = 0;
				switch (i) {
				case 0:
					color = Color.BLUE;
					break;
				case 1:
					color = Color.BLUE;
					break;
				case 2:
					color = Color.RED;
					break;
				case 3:
					color = Color.WHITE;
					break;
				case 4:
					color = Color.rgb(255, 0, 255);
					break;
				case 5:
					color = Color.GREEN;
					break;
				default:
					color = Color.YELLOW;
					break;
				}
				return color;
			}

			// Maps the status id to a cell background; ids 0, 1 and 3 share one image, and ids
			// outside 0 to 5 use the default.
			private int switchResource(int i) {
				int rid = 0;

				switch (i) {
				case 0:
					rid = R.drawable.stop_bg;
					break;
				case 1:
					rid = R.drawable.stop_bg;
					break;
				case 2:
					rid = R.drawable.hot_bg;
					break;
				case 3:
					rid = R.drawable.stop_bg;
					break;
				case 4:
					rid = R.drawable.bao_bg;
					break;
				case 5:
					rid = R.drawable.new_bg;
					break;
				default:
					rid = R.drawable.buzy_bg;
					break;
				}

				return rid;
			}
		});

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Uses the same page*4+slot index as getView, but into CommonUtil.serverList,
				// which jsontobean builds in the same order as data.
				int serverValue = index * 4 + arg2;
				if(CommonUtil.isDowning) {
					Toast.makeText(activity,"下载正在进行中不能进入服务器", Toast.LENGTH_LONG).show();
					return ;
				} 
				// A server with status id 3 cannot be entered and shows a toast instead.
				if(CommonUtil.serverList.get(serverValue).getServerStatus().getId() != 3) {
					Toast.makeText(activity,
							"进入服务器:"+serverValue + CommonUtil.serverList.get(serverValue).getServerName(), Toast.LENGTH_SHORT)
							.show();
					
					for (int i = 0; i < CommonUtil.serverList.size(); i++) {
						Log.e("eeee", ""+CommonUtil.serverList.get(i).getServerName());
					}
					// hasApk may already have set and stored gameversion. When no channel matches,
					// the first channel's package is chosen with version 0.
					if(!hasApk(CommonUtil.serverList.get(serverValue).getChannellist())) {
					CommonUtil.gameversion = new VelverelGameversion();
					CommonUtil.gameversion.setVersionCode(0);
					CommonUtil.gameversion.setPackageName(CommonUtil.serverList.get(serverValue).getChannellist().get(0).getChannlePackageName());
						}
					CommonUtil.setLastgame(activity, CommonUtil.serverList.get(serverValue).getServerName());
					// DeleteReceiver splits this record on ":" to read the package name back.
					LhzUtil.saveTxt(CommonUtil.gameversion.getVersionCode() + ":" +CommonUtil.gameversion.getPackageName());
					Intent intent=new Intent(activity,UpdaterActivity.class);
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, 
							"该服务器正在维护不能进入", Toast.LENGTH_LONG).show();
				}
			}
		});

		container.addView(view);
		return view;
	}
	
	/**
	 * Walks the channels in order. It returns true at the first installed package with that name,
	 * storing it with its installed versionCode in memory and preferences. Otherwise it returns
	 * true if the stored selection names this channel, leaving gameversion unchanged, and false if
	 * neither holds for any channel.
	 */
	boolean hasApk(ArrayList<VelverelChannel> channellist) {
		boolean has = false;
		List<PackageInfo> pkgInfos = activity
				.getPackageManager().getInstalledPackages(0);
		for (VelverelChannel mChannel : channellist) {
				for (PackageInfo info : pkgInfos) {
					if (info.packageName.equals(mChannel.getChannlePackageName())) {
						has = true;
						CommonUtil.gameversion = new VelverelGameversion();
						CommonUtil.gameversion.setVersionCode(info.versionCode);
						CommonUtil.gameversion.setPackageName(info.packageName);
						CommonUtil.setVelverelGameversion(activity, CommonUtil.gameversion);
						return has;
					}
				}
				if(CommonUtil.getVelverelGameversion(activity).getPackageName().equals(mChannel.getChannlePackageName())) {
					has = true;
					return has;
				}
			}
		return has;
	}
	
	void checkUpdate(){
	}	

	/**
	 * Removes the page view that instantiateItem added to the container.
	 */
	@Override
	public void destroyItem(View container, int arg1, Object view) {
		((ViewGroup) container).removeView((View) view);
	}

}
