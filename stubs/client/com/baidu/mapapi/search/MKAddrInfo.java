// Stand-in for Baidu's search SDK (com.baidu.mapapi.search), which is not served: the address
// found for a point by MKSearch.reverseGeocode.
package com.baidu.mapapi.search;

public class MKAddrInfo {
	public String strAddr;
	public String strBusiness;
}
