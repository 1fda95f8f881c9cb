// Stand-in for Baidu's location SDK (com.baidu.location), which is not served: how a
// LocationClient locates (GPS allowed or not, coordinate type, scan span in ms).
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	// The device's coordinates are handed on as they are, whatever type is asked for
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
