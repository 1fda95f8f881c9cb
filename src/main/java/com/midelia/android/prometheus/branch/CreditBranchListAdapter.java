/*
 * Binds branch items to rows of the layout it is given and keeps its own list apart from the
 * activity's static one. addBriefs appends a page and changeListData swaps in a list by reference,
 * and both then call notifyDataSetChanged so the ListView redraws. getView inflates a row only
 * when no recycled view is passed, keeps that row's TextViews in a ViewHolder tag and fills in the
 * name, address, contact and distance. A tap on the contact field opens a call dialog.
 */
package com.midelia.android.prometheus.branch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midelia.android.prometheus.R;

import java.util.ArrayList;
import java.util.List;

public class CreditBranchListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;

	Context mContext;

	Boolean mInternetpic;

	int mlayout;
	
	private static String TAG = "BranchListAdapter";
	/**
	 * The adapter owns this list unless changeListData replaces it with the caller's list; after
	 * that, edits to that list appear at the next notifyDataSetChanged.
	 */
	public List<BranchListDataItem> mList;

	public CreditBranchListAdapter(Context context, Boolean internetPic,
			int layout) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.mList = new ArrayList<BranchListDataItem>();
		mInternetpic = internetPic;
		mlayout = layout;		
	}
	
	/**
	 * The parameter hides the field, so this.mList is the adapter's list and mList is the incoming
	 * page; items are copied one at a time, so later changes to the page list leave the rows
	 * alone.
	 */
	public void addBriefs(List<BranchListDataItem> mList) {

		for(int i=0; i<mList.size(); i++){
			this.mList.add(mList.get(i));
		}
		notifyDataSetChanged();
	}
	
	public void changeListData(List<BranchListDataItem> mList) {
		this.mList = mList;

		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG,"list leng:" + mList.size());
		// A null convertView means there is no recycled row, so one is inflated with attachToRoot
		// false, because the ListView attaches it itself, and the holder is stored in its tag for
		// reuse.
		if(convertView== null){
			convertView = mInflater.inflate(mlayout, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.centerName = (TextView)convertView.findViewById(R.id.center_name);
			holder.centerAddr = (TextView)convertView.findViewById(R.id.center_addr);
			holder.centerContact= (TextView)convertView.findViewById(R.id.center_contact);
			holder.centerDis = (TextView)convertView.findViewById(R.id.distance);
			convertView.setTag(holder);
			
			BranchListDataItem item = mList.get(position);
			holder.centerName.setText(item.getCenterName());
			holder.centerAddr.setText(item.getCenterAddr());
			holder.centerContact.setText(item.getCenterContact());
			holder.centerDis.setText(item.getCenterDistance());
		}else {
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.centerName = (TextView) convertView.findViewById(R.id.center_name);
			holder.centerAddr = (TextView) convertView.findViewById(R.id.center_addr);
			holder.centerContact= (TextView) convertView.findViewById(R.id.center_contact);
			holder.centerDis = (TextView) convertView.findViewById(R.id.distance);
			final BranchListDataItem item = mList.get(position);
			holder.centerName.setText(item.getCenterName());
			holder.centerAddr.setText(item.getCenterAddr());
			holder.centerContact.setText(item.getCenterContact());
			holder.centerDis.setText(item.getCenterDistance());
		}
		// The listener is set again on every bind and reads the text when clicked, so a recycled
		// row always dials the number it currently shows.
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.centerContact.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog opens only for non-empty text that is not the literal string null.
				if(holder.centerContact.getText().toString()!= null && !holder.centerContact.getText().toString().equals("null") && holder.centerContact.getText().toString().length()>0)
					showCallDialog(holder.centerContact.getText().toString());
			}
			
		});
	
		return convertView; 
	}
	
	public void showCallDialog(final String phone){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle("提示");		
		dialog.setMessage("是否确认拨打示例公司网点电话："+phone);
		dialog.setPositiveButton("确认拨打", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The call starts from the adapter's context as soon as the user confirms.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone));
				mContext.startActivity(phoneIntent);
			}
				
		});
		dialog.setNegativeButton("取消拨打", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
				
		});
		
		dialog.show();				
		
	}
	
	/**
	 * Holds one row's four TextViews and is stored as that row's tag.
	 */
	static class ViewHolder {
		TextView centerName;
		TextView centerAddr;
		TextView centerContact;
		TextView centerDis;
	}
	
}
