/*
 * Shows the server list as swipeable pages: the layout's ViewPager gets a MyPagerAdapter built
 * over the shared CommonUtil.data, and the activity then registers itself with the MyApplication
 * singleton.
 */
package com.velverel.initerzhan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import name.wwd.update.CommonUtil;
import name.wwd.update.MyApplication;
import name.wwd.update.MyPagerAdapter;

/** 服务器列表：每页四个服务器 */
public class ListServerActivity extends Activity {
	ViewPager vPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_listserver);
		vPager = (ViewPager) findViewById(R.id.vPager);
		vPager.setAdapter(new MyPagerAdapter(this, CommonUtil.data));
		MyApplication.getInstance().addActivity(this);
	}
}
