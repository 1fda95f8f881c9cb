/*
 * Backs the branch list with its own list of items, which addBriefs appends to and changeListData
 * replaces; both refresh the view. getView inflates a row layout only when no recycled view is
 * given, keeps the row's four TextViews in a ViewHolder stored as the view's tag, and fills in
 * name, address, underlined contact and distance. Tapping a non-empty contact opens a call
 * confirmation dialog. The static helpers convert text between half-width and full-width forms and
 * tidy brackets.
 */
package com.midelia.android.prometheus.branch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midelia.android.prometheus.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MoneyBranchListAdapter extends BaseAdapter {
	public List<BranchListDataItem> mList;
	Context mContext;
	private LayoutInflater mInflater;
	Boolean mInternetpic;
	int mlayout;
	private static String TAG = "BranchListAdapter";

	public MoneyBranchListAdapter(Context context, Boolean internetPic,
			int layoutRes) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInternetpic = internetPic;
		mlayout = layoutRes;
		mList = new ArrayList<BranchListDataItem>(); // 新建一个list赋值给mList
	}

	/**
	 * The parameter hides the field, so items are copied one by one into this.mList and the
	 * caller's list is left unchanged.
	 */
	public void addBriefs(List<BranchListDataItem> mList) {
		for (int i = 0; i < mList.size(); i++) {
			this.mList.add(mList.get(i));
		}
		notifyDataSetChanged();
	}

	public void changeListData(List<BranchListDataItem> mList) {
		// Keeps the caller's list object itself, so later changes the caller makes show up after
		// the next refresh.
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
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(mlayout, parent, false); // 引入列的ui布局
			viewHolder = new ViewHolder();
			viewHolder.centerName = (TextView) convertView.findViewById(R.id.center_name);
			viewHolder.centerAddr = (TextView) convertView.findViewById(R.id.center_addr);
			viewHolder.centerContact = (TextView) convertView.findViewById(R.id.center_contact);
			viewHolder.centerDis = (TextView) convertView.findViewById(R.id.distance);
			
			convertView.setTag(viewHolder);
			
			// Both branches bind the row again each time, because a recycled view still shows the
			// previous item's text.
			BranchListDataItem item = mList.get(position);
			viewHolder.centerName.setText(item.getCenterName());
			viewHolder.centerAddr.setText(item.getCenterAddr());
			viewHolder.centerContact.setText(item.getCenterContact());
			viewHolder.centerContact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			viewHolder.centerDis.setText(item.getCenterDistance());	
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.centerName = (TextView) convertView.findViewById(R.id.center_name);
			viewHolder.centerAddr = (TextView) convertView.findViewById(R.id.center_addr);
			viewHolder.centerContact = (TextView) convertView.findViewById(R.id.center_contact);
			viewHolder.centerDis = (TextView) convertView.findViewById(R.id.distance);

			BranchListDataItem item = mList.get(position);
			viewHolder.centerName.setText(item.getCenterName());
			viewHolder.centerAddr.setText(item.getCenterAddr());
			viewHolder.centerContact.setText(item.getCenterContact());
			viewHolder.centerContact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			viewHolder.centerDis.setText(item.getCenterDistance());			
		}
		final MoneyBranchListAdapter.ViewHolder holder = viewHolder;

		//联系方式点击事件
		viewHolder.centerContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A contact shown as the text "null" or as an empty string opens no dialog.
				if(holder.centerContact.getText().toString()!=null && !holder.centerContact.getText().toString().equals("null") && holder.centerContact.getText().toString().length()>0){		
					showCallDialog(holder.centerContact.getText().toString());
				}
			}
		});

		return convertView;
	}

	static class ViewHolder { // 定义的一个静态内部类
		TextView centerName;
		TextView centerAddr;
		TextView centerContact;
		TextView centerDis;
	}	  
	
	/**
	 * 小数点处理，保留两位小数
	 */
	public String countDis(String s) {
		double dif=Double.parseDouble(s);
		// Goes through Double.toString so the BigDecimal holds the short decimal form, for example
		// "2.005" rounds half up to "2.01". Input that is not a number throws
		// NumberFormatException.
		return new BigDecimal(Double.toString(dif)).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
	}	
  
	/**
	 * 半角转全角
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The space (32) becomes the ideographic space 12288. Characters 33 to 126 move by
			// 65248 into the full-width block, so 'A' (65) becomes 65313. All other characters are
			// kept.
			if (c[i] == 32) {
				c[i] = (char) 12288;
				continue;
			} else if (c[i] <127 && c[i]>32) {
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}  

    public static String StringFilter(String str) throws PatternSyntaxException {
        // Full-width brackets and the exclamation mark become ASCII before the 『』 marks are
        // removed and outer spaces are trimmed.
        String afterStr  = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!");
        String regEx="[『』]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(afterStr);
        return m.replaceAll("").trim();
}
	
	/**
	 * 拨打电话对话框
	 */
	public void showCallDialog(final String phone) {
		new AlertDialog.Builder(mContext).setTitle("提示")
				.setMessage("是否确认拨打示例公司网点电话：" + phone)
				.setPositiveButton("确认拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exceptions from starting the call, such as a SecurityException when call
						// permission is missing, are caught and printed, so the tap does not crash
						// the app.
						try {
							Intent phoneIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + phone));
							mContext.startActivity(phoneIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); // 关闭alertDialog
					}
				}).show();
	}	
	
}
