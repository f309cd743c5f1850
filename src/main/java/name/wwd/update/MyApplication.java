/*
 * Holds the running Application in a static field set in onCreate, plus a weakly keyed set of
 * registered activities that finishAllActivity finishes and then empties.
 */
package name.wwd.update;

import android.app.Activity;
import android.app.Application;

import java.util.WeakHashMap;

public class MyApplication extends Application {
	private static MyApplication instance;
	// 弱引用：已销毁的界面不再被这里留住
	private WeakHashMap<Activity, Boolean> activityList = new WeakHashMap<Activity, Boolean>();

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activityList.put(activity, true);
	}

	/** 关闭所有界面 */
	public void finishAllActivity() {
		for (Activity activity : activityList.keySet()) {
			activity.finish();
		}
		activityList.clear();
	}
}
