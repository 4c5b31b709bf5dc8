/*
 * Recomputes where the diagram draws each station, so taps and pixel reads can hit a station, a
 * gap or the name text below it. The tests check the chosen boarding and alighting stations, the
 * name toasts, the drawn bus icons and road colours, and the per-direction bus requests counted on
 * the test server.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.fragment.LineListFrg;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.view.BusLineView;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The line diagram page, and the direction, refresh and back buttons of both pages. */
@RunWith(RobolectricTestRunner.class)
public class DiagramPageTest extends TestApp {

	/**
	 * Waits until the diagram page has filled its start label, then runs pending main-thread work
	 * before returning the view.
	 */
	private static BusLineView diagram(BusWaitActivity activity) throws InterruptedException {
		View page = diagramFragment(activity).getView();
		waitFor(() -> text(page, R.id.tv_start).length() > 0);
		idle();
		return (BusLineView) page.findViewById(R.id.busLineView);
	}

	/**
	 * Row height: the 14 sp font's descent minus top, rounded up, times seven.
	 */
	private static float lineSpace(View view) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(AppUtil.sp2px(view.getContext(), 14));
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.top) * 7;
	}

	/** Where point k of a row is drawn: rows of six, the first left to right, the next right to left. */
	private static float[] at(View view, int row, float k) {
		// Point spacing is the width divided by 7.5, and the first point sits two thirds of a
		// space in. For example, width 750 gives a space of 100, so k 2 is at x 266.7 in row 0 and
		// at x 466.7 in row 1.
		float space = (float) (view.getWidth() / 7.5);
		float x = space / 3 * 2 + (row % 2 == 0 ? k : 6 - k) * space;
		return new float[] { x, AppUtil.dip2px(view.getContext(), 45) + row * lineSpace(view) };
	}

	/**
	 * Sends a down event and an up event 50 ms apart at one spot, shifted down by below pixels
	 * when aiming at name text.
	 */
	private static void tap(View view, float[] xy, float below) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1] + below, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0], xy[1] + below, 0));
	}

	private static String name(Object station) {
		return station == null ? null : ((LineStationInfo) station).getStationName();
	}

	@Test
	public void tapsPickStartAndEndAndShowStationNames() throws Exception {
		BusWaitActivity activity = open("K1", "南站", 0);
		BusLineView view = diagram(activity);
		LineListFrg page = diagramFragment(activity);
		draw(view); // the page as it is shown lays out the points that taps hit
		// 13 stations: the 13th joins the second row, so there are two rows
		assertEquals((int) (lineSpace(view) * 2.5), view.getHeight());

		// Tapping the third station, then the 13th (k 6 of row 1, at the left end), picks boarding
		// and alighting. Tapping either one again clears only that choice.
		tap(view, at(view, 0, 2), 0);
		tap(view, at(view, 1, 6), 0);
		assertEquals("白沙", name(page.getOnStation));
		assertEquals("南站", name(page.getOffStation));
		tap(view, at(view, 0, 2), 0);
		assertNull(page.getOnStation);
		assertEquals("南站", name(page.getOffStation));
		tap(view, at(view, 1, 6), 0);
		assertNull(page.getOffStation);

		// Aims a third of a row below station 8 (row 1, k 1) so the tap lands on its name.
		tap(view, at(view, 1, 1), lineSpace(view) / 3);
		assertEquals("体育馆", ShadowToast.getTextOfLatestToast());

		// a parent that only bounds the width gives the diagram that width
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(480, view.getMeasuredWidth());
	}

	@Test
	public void drawsBusesAndRoadConditions() throws Exception {
		BusLineView view = diagram(open("12路", "鼓楼", 0));
		// Icons are sampled 15 dp above the line: halfway between the fifth and sixth stations for
		// a moving bus, and at the seventh station for an arrived one.
		int up = AppUtil.dip2px(view.getContext(), 15);
		waitFor(() -> {
			Bitmap bitmap = draw(view);
			float[] between = at(view, 0, 4.5f), arrived = at(view, 1, 0);
			return bitmap.getPixel((int) between[0], (int) between[1] - up) == color(R.drawable.bus_nor)
					&& bitmap.getPixel((int) arrived[0], (int) arrived[1] - up) == color(R.drawable.bus_jinzhan);
		});
		Bitmap bitmap = draw(view);
		// Reads the strip midway between stations. The first gap is the theme colour, the third
		// orange and the fourth red.
		int y = (int) at(view, 0, 0)[1];
		assertEquals(color(R.color.theme_color), bitmap.getPixel((int) at(view, 0, 0.5f)[0], y));
		assertEquals(color(R.color.orange), bitmap.getPixel((int) at(view, 0, 2.5f)[0], y));
		assertEquals(color(R.color.red), bitmap.getPixel((int) at(view, 0, 3.5f)[0], y));
		// a name of more than five characters goes on in a second column to the right of its point
		assertTrue(rightColumnInked(view, bitmap, 3));
		assertFalse(rightColumnInked(view, bitmap, 2));
	}

	/**
	 * Searches for opaque black pixels in a box 8 dp right of and 10 dp below station k. The box
	 * is one 14 sp glyph wide and a third of a row tall.
	 */
	private static boolean rightColumnInked(View view, Bitmap bitmap, int k) {
		float[] point = at(view, 0, k);
		int from = (int) point[0] + AppUtil.dip2px(view.getContext(), 8), top = (int) point[1] + AppUtil.dip2px(view.getContext(), 10);
		for (int x = from; x < from + AppUtil.sp2px(view.getContext(), 14); x++) {
			for (int y = top; y < top + lineSpace(view) / 3; y++) {
				if (bitmap.getPixel(x, y) >>> 24 > 0x80 && (bitmap.getPixel(x, y) & 0xFFFFFF) == 0) { // black text
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void directionRefreshAndBackOnBothPages() throws Exception {
		BusWaitActivity activity = open("12路", "鼓楼", 0);
		View list = waitBuses(activity);
		View page = diagramFragment(activity).getView();
		for (View p : new View[] { list, page }) {
			p.findViewById(R.id.btn_change).performClick();
			// Each page's change button shows the opposite direction's terminals in that page's
			// own start label.
			assertEquals("新区公交场站→火车站", text(p, R.id.tv_start));
		}
		waitFor(() -> text(list, R.id.tv_busnum1).matches("\\d\\d:\\d\\d") && !shown(list, R.id.progressBar) && !shown(page, R.id.progressBar));
		Predicate<Map<String, String>> up = BUSES.and(r -> "0".equals(r.get("isUpDown"))), down = BUSES.and(r -> "1".equals(r.get("isUpDown")));
		// Counts bus requests for each direction (isUpDown 0 and 1). Refreshing and then switching
		// on both pages must add exactly two requests for each direction.
		long before = requests(down), back = requests(up);
		for (View p : new View[] { list, page }) {
			p.findViewById(R.id.btn_refresh).performClick();
			// turning back while the refresh still loads asks for the other direction's buses too
			p.findViewById(R.id.btn_change).performClick();
		}
		waitFor(() -> requests(down) == before + 2 && requests(up) == back + 2);

		// Back finishes the activity, so a new screen is opened to test the diagram page's back
		// button.
		list.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
		BusWaitActivity other = open("12路", "鼓楼", 0);
		diagramFragment(other).getView().findViewById(R.id.btn_back).performClick();
		assertTrue(other.isFinishing());
	}
}
