/*
 * Tests the map page that the bus-wait screen opens. The first test reaches it from the
 * line-diagram page and from the list page, and checks the route, station and current-station
 * extras handed over. It then builds MapDisplayActivity from the list page's intent, sends it a
 * bus-state broadcast and checks that the drawn bus moves. busX finds the buses by scanning the
 * rendered bitmap for their exact colour. The second test checks that a line with no route data
 * shows a toast and starts nothing.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MapDisplayActivity;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.yuzhou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map page, opened from either page, following the list page's bus broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest extends TestApp {
	/**
	 * Equals the map stub's bus colour, rgb(0xff, 0x8f, 0x00) with full alpha, so only solidly
	 * painted bus pixels match and anti-aliased edges do not.
	 */
	private static final int BUS = 0xFFFF8F00;

	/** The mean x of the pixels drawn in the buses' colour, NaN when there are none. */
	private static double busX(Bitmap map) {
		long sum = 0, count = 0;
		for (int x = 0; x < map.getWidth(); x++) {
			for (int y = 0; y < map.getHeight(); y++) {
				if (map.getPixel(x, y) == BUS) {
					sum += x;
					count++;
				}
			}
		}
		// With no match, count is 0, so this is 0.0 / 0 and gives NaN rather than throwing.
		return (double) sum / count;
	}

	@Test
	public void mapShowsTheLineAndFollowsBusBroadcasts() throws Exception {
		BusWaitActivity activity = open("12路", "鼓楼", 0);
		View list = waitBuses(activity);
		diagramFragment(activity).getView().findViewById(R.id.btn_map).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call sees only the
		// list page's click.
		assertEquals(MapDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.btn_map).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The current station number is 1-based: 鼓楼 is entry 6 of the 0-based station list and
		// number 7 here.
		assertEquals(7, intent.getIntExtra("currentstationnum", 0));
		// The route carries more points than the stations: 23 route points against 12 station
		// points.
		assertEquals(23, intent.getParcelableArrayListExtra("latlon").size());
		assertEquals("鼓楼", intent.getStringArrayListExtra("station").get(6));
		assertEquals(12, intent.getParcelableArrayListExtra("latlon_station").size());

		// setup() takes the activity through create, start and resume, so the map view is laid out
		// before it is drawn.
		MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, intent).setup().get();
		assertEquals("12路", text(map.getWindow().getDecorView(), R.id.tv_top));
		View mapView = map.findViewById(R.id.mapView);
		// At least one bus must be drawn before the broadcast, or the comparison below would be
		// against NaN.
		double before = busX(draw(mapView));
		assertFalse(Double.isNaN(before));
		LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent(Constants.busstateupdateBroadcast)
				.putExtra("busstatelist", "[{\"busNo\":\"豫K12001\",\"lng\":\"113.514\",\"lat\":\"34.172\"}]"));
		// The broadcast is only handled, and the view redrawn, once the main looper runs.
		idle();
		// The mean bus x must move right by more than a quarter of the width; for a 720-pixel view
		// that is more than 180 pixels.
		assertTrue(busX(draw(mapView)) > before + mapView.getWidth() / 4);
	}

	@Test
	public void lineWithoutRouteShowsToast() throws Exception {
		BusWaitActivity activity = open("3路", "钧瓷街", 0);
		View list = waitBuses(activity);
		list.findViewById(R.id.btn_map).performClick();
		// The toast is read from Robolectric's shadow, and the null check below shows the map was
		// never started.
		assertEquals("没有线路数据", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
