// Stand-in for Baidu's search SDK (com.baidu.mapapi.search), which is not served: reverse
// geocoding through Android's Geocoder, answered to the listener on the main thread.
package com.baidu.mapapi.search;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.util.List;

public class MKSearch {
	private BMapManager manager;
	private MKSearchListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return manager != null && listener != null;
	}

	// 0 when the search is sent, -1 when the engine is not started. The answer's error is 0 with
	// an address, else -1 and an empty address.
	public int reverseGeocode(final GeoPoint point) {
		if (manager == null || !manager.isStarted()) {
			return -1;
		}
		new Thread(new Runnable() {
			public void run() {
				final MKAddrInfo info = new MKAddrInfo();
				info.strAddr = "";
				Address address = null;
				try {
					List<Address> found = manager.getGeocoder().getFromLocation(point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6, 1);
					if (found != null && !found.isEmpty()) {
						address = found.get(0);
					}
				} catch (IOException e) {
					address = null;
				}
				if (address != null) {
					info.strAddr = addressText(address);
					info.strBusiness = address.getSubLocality();
				}
				final int error = info.strAddr.length() > 0 ? 0 : -1;
				handler.post(new Runnable() {
					public void run() {
						if (manager.isStarted()) {
							listener.onGetAddrResult(info, error);
						}
					}
				});
			}
		}).start();
		return 0;
	}

	// Province, city, district and street, as "浙江省杭州市西湖区文三路"; the first address line
	// when the parts are missing
	private static String addressText(Address address) {
		String[] parts = { address.getAdminArea(), address.getLocality(), address.getSubLocality(),
				address.getThoroughfare(), address.getSubThoroughfare() };
		StringBuilder text = new StringBuilder();
		String previous = null;
		for (String part : parts) {
			if (part != null && !part.equals(previous)) {
				text.append(part);
			}
			previous = part;
		}
		if (text.length() == 0 && address.getMaxAddressLineIndex() >= 0) {
			text.append(address.getAddressLine(0));
		}
		return text.toString();
	}
}
