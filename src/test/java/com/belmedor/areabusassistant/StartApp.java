/*
 * Prints and screenshots what the app shows for one line instead of checking it. It waits for the
 * line table, opens the bus-wait screen, then polls for up to 8 s until a bus distance, the empty
 * view or the error view appears. It then prints the list page (its two state views, three bus
 * slots and each station row) and the diagram page, and saves both as PNGs. After clicking the map
 * button it renders the map page, but only if an intent was started. Its one assertion is that the
 * first screenshot exists.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MapDisplayActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.yuzhou.R;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import busserver.BusServer;

/**
 * The start: opens BusWaitActivity on one line against the bus server stand-in, prints what the
 * list page, the line diagram page and the map page show and saves them as screenshots under
 * target/screens/. -Dline=.. (default the data's first line), -Dstation=.. (default the station
 * nearest the location fix), -DisUpDown=0|1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends TestApp {
	/**
	 * Each row pairs a bus-number view with its distance view, one pair for each of the three bus
	 * slots.
	 */
	private static final int[][] SLOTS = { { R.id.tv_busnum1, R.id.tv_busdis1 }, { R.id.tv_busnum2, R.id.tv_busdis2 },
			{ R.id.tv_busnum3, R.id.tv_busdis3 } };

	@Test
	public void start() throws Exception {
		// The default is always computed, because Java evaluates the argument first, so the data
		// file is parsed even when -Dline is given.
		String line = System.getProperty("line", JsonParser.parseReader(new FileReader(BusServer.DATA)).getAsJsonObject()
				.getAsJsonArray("lines").get(0).getAsJsonObject().get("lineName").getAsString());
		waitFor(() -> !AllLineInfo.alllines.isEmpty()); // the line table the app loads as it starts
		// A missing -Dstation gives null; a non-numeric -DisUpDown throws NumberFormatException.
		BusWaitActivity activity = open(line, System.getProperty("station"), Integer.parseInt(System.getProperty("isUpDown", "0")));
		View list = listPage(activity);
		MultiStateView state = (MultiStateView) list.findViewById(R.id.multiStateView);
		long deadline = System.currentTimeMillis() + 8000;
		// Unlike waitFor, running out of time here does not fail, so a line with no buses or a
		// failed request is still printed.
		while (System.currentTimeMillis() < deadline && text(list, R.id.tv_busdis1).isEmpty()
				&& !state.getView(MultiStateView.ViewState.EMPTY).isShown() && !state.getView(MultiStateView.ViewState.ERROR).isShown()) {
			idle();
			Thread.sleep(20);
		}
		// Gives replies still in flight time to land, then runs what they posted before the pages
		// are read.
		Thread.sleep(300);
		idle();

		System.out.println("== 等车页: " + shownText(list, R.id.tv_top, R.id.line_point, R.id.tv_start, R.id.textView2));
		for (MultiStateView.ViewState s : new MultiStateView.ViewState[] { MultiStateView.ViewState.EMPTY, MultiStateView.ViewState.ERROR }) {
			// Only a visible state view is printed; both are cast to TextView.
			if (state.getView(s).isShown()) {
				System.out.println("   " + ((TextView) state.getView(s)).getText());
			}
		}
		for (int[] slot : SLOTS) {
			System.out.println("   车辆: " + shownText(list, slot));
		}
		System.out.println("   " + shownText(list, R.id.tv_time, R.id.tv_count, R.id.tv_waitmsg));
		ListView stations = (ListView) list.findViewById(R.id.listView_result);
		// A null adapter means the station list was never filled, and the loop then prints no
		// rows.
		for (int i = 0; stations.getAdapter() != null && i < stations.getAdapter().getCount(); i++) {
			// Passing null as the convert view builds a fresh row for each position, so no row is
			// reused.
			View row = stations.getAdapter().getView(i, null, stations);
			System.out.println("   " + shownText(row, R.id.tv_station_num, R.id.tv_station_name, R.id.tv_mark, R.id.tv_raoxing)
					+ (shown(row, R.id.iv_bus) ? " [车]" : ""));
		}
		View diagram = diagramFragment(activity).getView();
		System.out.println("== 线路图页: " + shownText(diagram, R.id.tv_top, R.id.tv_start, R.id.textView2));
		File dir = new File("target/screens");
		dir.mkdirs();
		save(list, new File(dir, "1-buswait.png"));
		save(diagram, new File(dir, "2-linediagram.png"));

		list.findViewById(R.id.btn_map).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		// No intent means the app did not open the map, as for a line without route data, which
		// only shows a toast.
		if (map != null) {
			View mapPage = Robolectric.buildActivity(MapDisplayActivity.class, map).setup().get().getWindow().getDecorView();
			System.out.println("== 地图页: " + shownText(mapPage, R.id.tv_top));
			save(mapPage, new File(dir, "3-map.png"));
		}
		System.out.println("screenshots: " + dir.getAbsolutePath());
		// The only check: the list page screenshot was written.
		assertTrue(new File(dir, "1-buswait.png").exists());
	}

	/**
	 * Joins the texts of the views that are visible and skips hidden ones; visible "12路" with
	 * hidden others gives "12路", and none visible gives "".
	 */
	private static String shownText(View root, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(shown(root, id) ? text(root, id) + " " : "");
		}
		return sb.toString().trim();
	}

	private static void save(View view, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect; try-with-resources
			// closes the file even if compressing throws.
			draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
