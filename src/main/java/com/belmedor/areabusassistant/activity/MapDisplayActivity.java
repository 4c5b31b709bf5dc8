/*
 * Draws one line on a map. The route and station coordinates arrive in the launching intent as
 * parcelled lists, and the current station is marked. Bus positions are parsed from a JSON list at
 * start. The same parser runs again for each local broadcast carrying an updated list, from
 * registration in onCreate until unregistration in onDestroy.
 */
package com.belmedor.areabusassistant.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.Point2D;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图页:线路走向、站点(当前站点标出)和车辆,随等车页的广播移动车辆
 */
public class MapDisplayActivity extends Activity {
	private MapView mapView;

	/**
	 * Reads the bus list under the same extra key as the starting intent, so both paths reach
	 * showBuses in the same form.
	 */
	private BroadcastReceiver busStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBuses(intent.getStringExtra("busstatelist"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_top)).setText(intent.getStringExtra("line"));
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mapView = (MapView) findViewById(R.id.mapView);
		List<LonLatInfo> route = intent.getParcelableArrayListExtra("latlon");
		List<LonLatInfo> stations = intent.getParcelableArrayListExtra("latlon_station");
		mapView.setRoute(toPoints(route));
		// The intent's station number is 1-based and setStations receives it minus one. With no
		// extra, the default 0 becomes -1.
		mapView.setStations(toPoints(stations), intent.getStringArrayListExtra("station"),
				intent.getIntExtra("currentstationnum", 0) - 1);
		showBuses(intent.getStringExtra("busstatelist"));
		LocalBroadcastManager.getInstance(this).registerReceiver(busStateReceiver,
				new IntentFilter(Constants.busstateupdateBroadcast));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(busStateReceiver);
		super.onDestroy();
	}

	/**
	 * Gson returns null for null JSON, which leaves an empty bus layer. Each bus needs lng and lat
	 * that both parse as numbers. A null or empty string throws, so that bus is skipped and only
	 * located buses are drawn.
	 */
	private void showBuses(String json) {
		List<BusState> busStates = new Gson().fromJson(json, new TypeToken<List<BusState>>() {
		}.getType());
		List<Point2D> points = new ArrayList<Point2D>();
		if (busStates != null) {
			for (BusState bus : busStates) {
				try {
					points.add(new Point2D(Double.parseDouble(bus.lng), Double.parseDouble(bus.lat)));
				} catch (RuntimeException e) {
					// 没有定位的车辆不显示
				}
			}
		}
		mapView.setBuses(points);
	}

	/**
	 * Keeps longitude as x and latitude as y, the same order showBuses uses. The list must not be
	 * null, or the loop throws.
	 */
	private static List<Point2D> toPoints(List<LonLatInfo> infos) {
		List<Point2D> points = new ArrayList<Point2D>();
		for (LonLatInfo info : infos) {
			points.add(new Point2D(info.lng, info.lat));
		}
		return points;
	}
}
