// Stand-in for Baidu's map SDK (com.baidu.mapapi.map), which is not served: a located position.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
}
