package com.midelia.android.prometheus.parsejson;

import com.midelia.android.prometheus.branch.BranchListDataItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of account/getNetSite: the branches of the page asked for (netSiteList) and
 * the number of branches of that type (totalItem), from which the lists count their pages.
 */
public class BranchParse {
	/** The branches of the last page parsed; a new list for every answer. */
	public List<BranchListDataItem> branchLists = new ArrayList<BranchListDataItem>();
	public int totalItem = 0;

	public void parseResponse(String response) {
		// Reset first, so a failed or non-zero-status answer leaves an empty list and total 0
		// rather than the previous page.
		branchLists = new ArrayList<BranchListDataItem>();
		totalItem = 0;
		try {
			JSONObject json = new JSONObject(response);
			// Compared as text, so a numeric 0 status also counts as success.
			if (!"0".equals(json.optString("status"))) {
				return;
			}
			totalItem = json.optInt("totalItem", 0);
			JSONArray sites = json.optJSONArray("netSiteList");
			for (int i = 0; sites != null && i < sites.length(); i++) {
				// A non-object entry throws and ends parsing. Branches read before it are kept.
				JSONObject site = sites.getJSONObject(i);
				// A branch without a phone comes as JSON null, read as the text "null", which the
				// list adapters do not offer to call.
				branchLists.add(new BranchListDataItem(site.optString("centerName"),
						site.optString("addr"), site.optString("contact"),
						distanceText(site.optLong("distance")), site.optDouble("x", 0),
						site.optDouble("y", 0)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The server gives metres; a row shows kilometres with two decimals, e.g. 1234 -> "1.23km". */
	private static String distanceText(long metres) {
		// Rounds half up: 1235 -> "1.24km", 5 -> "0.01km".
		return new BigDecimal(metres).divide(new BigDecimal(1000), 2,
				BigDecimal.ROUND_HALF_UP).toString() + "km";
	}
}
