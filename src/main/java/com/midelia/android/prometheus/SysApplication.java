/*
 * Process-wide registry of opened activities: screens add themselves in onCreate, and exit
 * finishes each non-null entry and then empties the list.
 */
package com.midelia.android.prometheus;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开过的activity，退出时全部结束
 */
public class SysApplication {
	public List<Activity> mList = new LinkedList<Activity>();
	private static SysApplication instance;

	private SysApplication() {
	}

	/**
	 * Created on first call, under the class lock.
	 */
	public synchronized static SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	/**
	 * 结束所有记录的activity
	 */
	public void exit() {
		for (Activity activity : mList) {
			if (activity != null) {
				activity.finish();
			}
		}
		mList.clear();
	}
}
