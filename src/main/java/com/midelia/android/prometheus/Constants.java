/*
 * Static fields that several screens share: the screen size, the branch-list paging state, a flag
 * that stops network requests from showing their dialog while the device is locating, and the
 * branch list the map reads by index.
 */
package com.midelia.android.prometheus;

import com.midelia.android.prometheus.branch.BranchListDataItem;

import java.util.List;

/**
 * 全局共享的变量
 */
public class Constants {
	/**
	 * 屏幕宽高（像素），MainActivity 在建立各标签页之前设置
	 */
	public static int displayWidth;
	public static int displayHeight;
	/**
	 * 网点列表当前所在的页（0 理财网点，1 信贷网点）
	 */
	public static int curListPager;
	/**
	 * 网点列表是否还有数据可以加载
	 */
	public static boolean ifHaveData;
	/**
	 * 是否正在定位（定位时网络请求不显示进度框）
	 */
	public static boolean ifLoadingLoc;
	/**
	 * 当前显示的网点列表，地图页按下标读取
	 */
	public static List<BranchListDataItem> branchList;
}
