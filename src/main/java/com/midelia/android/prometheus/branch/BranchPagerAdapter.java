/*
 * Supplies the two branch-list pages to a ViewPager from a fixed list of pre-inflated views. When
 * a page is instantiated, it is attached to the pager and fetchListData binds it. Position 0 shows
 * branchListData and position 1 shows creditBranchListData, either in a ListView through a fresh
 * MoneyBranchListAdapter or, when the list is empty, as a placeholder image with a contact button.
 * The lists are the references handed to the constructor or to listDataChange.
 */
package com.midelia.android.prometheus.branch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.parsejson.BranchParse;

import java.util.List;

import org.json.JSONObject;

public class BranchPagerAdapter extends PagerAdapter {
	public List<View> mListViews;
	public View curView;
	public Context context;
	public List<BranchListDataItem> branchListData;
	public MoneyBranchListAdapter branchListAdapter = null;
	public List<BranchListDataItem> creditBranchListData;

	private BranchParse branchParse = new BranchParse();

	private static final String branchType = "netSiteType";
	private static final String pageNum = "pageNo";
	private static final String pageSize = "pageSize";

	private static final String longitude = "x";
	private static final String latitude = "y";

	private JSONObject params;
	private String responseStr;
	private ProgressDialog mProgressDlg;

	int curDislayout;

	public BranchPagerAdapter(List<View> mListViews, Context context,
			List<BranchListDataItem> listDatas,
			List<BranchListDataItem> creditListDatas) {

		this.mListViews = mListViews;
		this.context = context;

		this.branchListData = listDatas;
		this.creditBranchListData = creditListDatas;

	}

	/**
	 * Removes the same pre-inflated view that instantiateItem added; page views are reused, never
	 * recreated.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mListViews.get(position));
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	/**
	 * Inserting at child index 0 puts this page first among the pager's children, so the lookups
	 * in fetchListData, which search the whole container, reach this page's widgets before those
	 * of another attached page with the same ids.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(mListViews.get(position), 0);

		fetchListData(container, position);

		curView = container;
		return mListViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void listDataChange(List<BranchListDataItem> listDatas) {
		branchListData = listDatas;
	}

	/**
	 * Builds a new list adapter on every call and finds the widgets through the container passed
	 * in.
	 */
	public void fetchListData(View container, int index) {
		ViewHolder holder = new ViewHolder();

		holder.branchList = (ListView) container
				.findViewById(R.id.branchlist);
		holder.contactUs = (Button) container
				.findViewById(R.id.contactus);
		holder.noBranchImg = (ImageView) container
				.findViewById(R.id.nobranchimg);
		branchListAdapter = new MoneyBranchListAdapter(context, false, R.layout.branchlist_adapter);
		// Index 0 binds branchListData and any other index binds creditBranchListData.
		branchListAdapter.changeListData(index == 0 ? branchListData : creditBranchListData);

		if (index == 0) {

			// An empty list hides the ListView and shows the placeholder image and contact button,
			// whose listener does nothing.
			if (branchListData.isEmpty()) {
				holder.branchList.setVisibility(View.GONE);
				holder.contactUs.setVisibility(View.VISIBLE);
				holder.noBranchImg.setVisibility(View.VISIBLE);

				holder.contactUs
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

							}
						});
			} else {
				holder.branchList.setVisibility(View.VISIBLE);
				holder.contactUs.setVisibility(View.GONE);
				holder.noBranchImg.setVisibility(View.GONE);

				holder.branchList.setAdapter(branchListAdapter);
				// Selecting row 0 shows the list from the top each time the page is bound.
				holder.branchList.setSelection(0);
				branchListAdapter.notifyDataSetChanged();
			}

		} else if (index == 1) {
			if (creditBranchListData.isEmpty()) {
				holder.branchList.setVisibility(View.GONE);
				holder.contactUs.setVisibility(View.VISIBLE);
				holder.noBranchImg.setVisibility(View.VISIBLE);

				holder.contactUs
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
							}
						});
			} else {
				holder.branchList.setVisibility(View.VISIBLE);
				holder.contactUs.setVisibility(View.GONE);
				holder.noBranchImg.setVisibility(View.GONE);

				holder.branchList.setAdapter(branchListAdapter);
				holder.branchList.setSelection(0);
				branchListAdapter.notifyDataSetChanged();
			}
		}
	}

	static class ViewHolder {
		ListView branchList;
		Button contactUs;
		ImageView noBranchImg;
	}

	public void startUpdate(View arg0) {
	}

	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	/**
	 * Returning null saves no pager state, and restoreState ignores what it is given.
	 */
	public Parcelable saveState() {
		return null;
	}

}
