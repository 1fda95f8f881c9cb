// Stand-in for Baidu's location SDK (com.baidu.location), which is not served: the listener a
// LocationClient reports positions to.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
