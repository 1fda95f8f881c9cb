// Stand-in for Baidu's map SDK (com.baidu.mapapi), which is not served: the engine searches run
// through (here Android's Geocoder); their answers are delivered only while it is started.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

public class BMapManager {
	private final Geocoder geocoder;
	private boolean initialised;
	private boolean started;

	public BMapManager(Context context) {
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	// The key and the general listener are for Baidu's servers, which the stand-in does not use
	public boolean init(String key, Object generalListener) {
		initialised = true;
		return true;
	}

	public boolean start() {
		started = initialised;
		return started;
	}

	public boolean stop() {
		started = false;
		return true;
	}

	public boolean isStarted() {
		return started;
	}

	public Geocoder getGeocoder() {
		return geocoder;
	}
}
