/*
 * Keeps the device position in shared static fields. Each fix, the last known one at start or any
 * later update, is converted from WGS-84 to GCJ-02 and stored, then reverse-geocoded for the
 * district name. Before the first fix the point is 0,0 and the district is null.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.supermap.android.maps.Point2D;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位:保存最新位置(GCJ-02)和所在区县
 */
public class LocationUtil {
	public static Point2D geoPointGCJ02 = new Point2D(0, 0);
	public static String districtName;

	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * 两点间的距离,单位米
	 */
	public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine distance on a sphere with the WGS-84 equatorial radius. For example, points
		// 0.001 degree of latitude apart give about 111 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * 开始定位:先取最后一次位置,再监听位置更新
	 */
	public static void start(final Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				update(context, location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// GPS and network are handled separately, so a missing permission or provider only skips
		// that one. Updates are requested with a 10 000 ms minimum interval and a 10 m minimum
		// distance, and are delivered on the main looper.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					update(context, last);
				}
				lm.requestLocationUpdates(provider, 10 * 1000, 10, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// 设备没有该定位方式
				e.printStackTrace();
			}
		}
	}

	private static void update(Context context, Location location) {
		geoPointGCJ02 = WGSTOGCJ02.wgs2gcj(location.getLongitude(), location.getLatitude());
		// The point is stored before geocoding. Without a geocoder, on a failed lookup, or with a
		// null sub-locality, the district keeps its previous value.
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getSubLocality() != null) {
				districtName = addresses.get(0).getSubLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
