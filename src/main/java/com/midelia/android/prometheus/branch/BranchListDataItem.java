package com.midelia.android.prometheus.branch;

/**
 * One branch of the account/getNetSite answer: name, address, phone, distance from the user,
 * and its coordinates (x longitude, y latitude) for the map.
 */
public class BranchListDataItem {
	private String centerName;
	private String centerAddr;
	private String centerContact;
	private String centerDistance;
	/**
	 * The coordinates are in degrees. MapActivity multiplies them by 1E6 to build the GeoPoint.
	 */
	private double longitude;
	private double latitude;

	public BranchListDataItem(String centerName, String centerAddr,
			String centerContact, String centerDistance, double longitude,
			double latitude) {
		this.centerName = centerName;
		this.centerAddr = centerAddr;
		this.centerContact = centerContact;
		this.centerDistance = centerDistance;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getCenterName() {
		return centerName;
	}

	public String getCenterAddr() {
		return centerAddr;
	}

	public String getCenterContact() {
		return centerContact;
	}

	public String getCenterDistance() {
		return centerDistance;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
