package com.belmedor.areabusassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.fragment.LineListFrg;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import busserver.BusServer;

/** Opens the app as a user would and reads what it shows; the bus server starts before the app does. */
public abstract class TestApp {
	/** The bus-state requests. */
	public static final Predicate<Map<String, String>> BUSES = r -> "transfer/bus!WaitBusLine.action".equals(r.get("route"));

	@BeforeClass
	public static void startBusServer() throws Exception {
		BusServer.start();
	}

	/** Opens BusWaitActivity on a line; station null means the station nearest the location fix. */
	public static BusWaitActivity open(String line, String station, int isUpDown) {
		return Robolectric.buildActivity(BusWaitActivity.class, intent(line, station, isUpDown)).setup().get();
	}

	/** The intent a search gives: no stationNum extra, so the page finds the station itself. */
	public static Intent intent(String line, String station, int isUpDown) {
		return new Intent(RuntimeEnvironment.getApplication(), BusWaitActivity.class).putExtra("name", line)
				.putExtra("stationName", station).putExtra("isUpDown", isUpDown);
	}

	/** Lets the main looper run until done holds, ten seconds at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits until the list page shows a bus number. */
	public static View waitBuses(BusWaitActivity activity) throws InterruptedException {
		View page = listPage(activity);
		waitFor(() -> !text(page, R.id.tv_busdis1).isEmpty());
		return page;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static View listPage(BusWaitActivity activity) {
		return activity.buswaitFragment.getView();
	}

	public static LineListFrg diagramFragment(BusWaitActivity activity) {
		return (LineListFrg) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
	}

	/** A fresh row of the station list. */
	public static View row(View page, int position) {
		ListView list = (ListView) page.findViewById(R.id.listView_result);
		return list.getAdapter().getView(position, null, list);
	}

	/** How many requests the bus server has had that match. */
	public static long requests(Predicate<Map<String, String>> match) {
		synchronized (BusServer.REQUESTS) {
			return BusServer.REQUESTS.stream().filter(match).count();
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The colour a drawable paints at its top-left pixel. */
	public static int color(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 1, 1);
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(0, 0);
	}

	public static int color(int colorOrDrawable) {
		return color(RuntimeEnvironment.getApplication().getDrawable(colorOrDrawable));
	}

	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
