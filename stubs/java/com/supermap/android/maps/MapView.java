/*
 * Plain stand-in for the SuperMap map view (a map renderer that is not rebuilt here): no tiles. It
 * keeps the route, station and bus points it is given and draws them scaled to the view, the route
 * as a line, stations as dots with their names (the current one larger and red), buses as squares.
 */
package com.supermap.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int ROUTE_COLOR = Color.rgb(0x1e, 0x88, 0xe5);
	private static final int STATION_COLOR = Color.rgb(0x2e, 0x7d, 0x32);
	private static final int CURRENT_COLOR = Color.RED;
	private static final int BUS_COLOR = Color.rgb(0xff, 0x8f, 0x00);
	private List<Point2D> route = new ArrayList<Point2D>();
	private List<Point2D> stations = new ArrayList<Point2D>();
	private List<String> stationNames = new ArrayList<String>();
	private int currentStation = -1;
	private List<Point2D> buses = new ArrayList<Point2D>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoute(List<Point2D> points) {
		route = points;
		invalidate();
	}

	/** current is the 0-based index of the station to mark, -1 for none. */
	public void setStations(List<Point2D> points, List<String> names, int current) {
		stations = points;
		stationNames = names;
		currentStation = current;
		invalidate();
	}

	public void setBuses(List<Point2D> points) {
		buses = points;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
		List<Point2D> all = new ArrayList<Point2D>(route);
		all.addAll(stations);
		all.addAll(buses);
		if (all.isEmpty()) {
			return;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point2D p : all) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		float margin = 40 * getResources().getDisplayMetrics().density;
		double span = Math.max(Math.max(maxX - minX, maxY - minY), 1e-9);
		double scale = Math.min(getWidth() - 2 * margin, getHeight() - 2 * margin) / span;
		float dot = 5 * getResources().getDisplayMetrics().density;

		paint.setStrokeWidth(dot);
		paint.setColor(ROUTE_COLOR);
		for (int i = 1; i < route.size(); i++) {
			canvas.drawLine(px(route.get(i - 1), minX, scale, margin), py(route.get(i - 1), maxY, scale, margin),
					px(route.get(i), minX, scale, margin), py(route.get(i), maxY, scale, margin), paint);
		}
		paint.setTextSize(3 * dot);
		for (int i = 0; i < stations.size(); i++) {
			float x = px(stations.get(i), minX, scale, margin), y = py(stations.get(i), maxY, scale, margin);
			paint.setColor(i == currentStation ? CURRENT_COLOR : STATION_COLOR);
			canvas.drawCircle(x, y, i == currentStation ? 2 * dot : dot, paint);
			if (i < stationNames.size()) {
				paint.setColor(Color.BLACK);
				canvas.drawText(stationNames.get(i), x + 2 * dot, y - dot, paint);
			}
		}
		paint.setColor(BUS_COLOR);
		for (Point2D bus : buses) {
			float x = px(bus, minX, scale, margin), y = py(bus, maxY, scale, margin);
			canvas.drawRect(x - 2 * dot, y - 2 * dot, x + 2 * dot, y + 2 * dot, paint);
		}
	}

	private static float px(Point2D p, double minX, double scale, float margin) {
		return (float) (margin + (p.x - minX) * scale);
	}

	private static float py(Point2D p, double maxY, double scale, float margin) {
		return (float) (margin + (maxY - p.y) * scale);
	}
}
