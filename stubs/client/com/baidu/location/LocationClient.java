// Stand-in for Baidu's location SDK (com.baidu.location), which is not served: reports the
// device position from Android's LocationManager to the registered listeners on the main thread,
// at once after start() and then every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private Location latest;

	// Keeps the device fixing while started; the newest fix is kept for the next scan
	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			latest = location;
		}
	};

	private final Runnable scan = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			Location fix = newestFix();
			if (fix != null) {
				BDLocation location = new BDLocation(fix);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			// A span below 1000 ms still repeats here, while Baidu's client locates only once for
			// such a span.
			if (started && option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		for (String provider : providers()) {
			manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, updates, Looper.getMainLooper());
		}
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		manager.removeUpdates(updates);
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<String>(manager.getProviders(true));
		if (!option.openGps) {
			providers.remove(LocationManager.GPS_PROVIDER);
		}
		return providers;
	}

	private Location newestFix() {
		Location fix = latest;
		for (String provider : providers()) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (fix == null || last.getTime() > fix.getTime())) {
				fix = last;
			}
		}
		return fix;
	}
}
