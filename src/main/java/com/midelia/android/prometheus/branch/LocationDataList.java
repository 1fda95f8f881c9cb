/*
 * Plain holder of fields lat, lon and addr, with no logic.
 */
package com.midelia.android.prometheus.branch;

class LocationDataList {
	public  int lat;
	public  int lon;
	public  String addr;
}
