/*
 * Drives the list page against BusServer. Tests stop and restart the server to force the error and
 * empty states, and read the nearest buses, their labels and the station report. They check that
 * polling runs while the screen is open and stops once it closes, and compare road, detour and
 * comfort-line colours with the replies. Each test opens the screen with a line name, an optional
 * station name and a direction, then waits on view state.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.view.MultiStateView.ViewState;
import com.belmedor.areabusassistant.yuzhou.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import busserver.BusServer;

/** The list page: load states, the nearest buses, road conditions, detours, reports, polling. */
@RunWith(RobolectricTestRunner.class)
public class ListPageTest extends TestApp {

	@Test
	public void errorWhenServerDownEmptyForUnknownLineTapRetries() throws Exception {
		// With the server down the first load ends in error. Tapping error after a restart
		// reloads, and the unknown line gives the empty state. Tapping empty with the server down
		// returns to error.
		BusServer.stop();
		try {
			MultiStateView states = (MultiStateView) listPage(open("99路", null, 0)).findViewById(R.id.multiStateView);
			waitFor(() -> states.getView(ViewState.ERROR).getVisibility() == View.VISIBLE);
			BusServer.start();
			states.getView(ViewState.ERROR).performClick();
			waitFor(() -> states.getView(ViewState.EMPTY).getVisibility() == View.VISIBLE);
			BusServer.stop();
			states.getView(ViewState.EMPTY).performClick();
			waitFor(() -> states.getView(ViewState.ERROR).getVisibility() == View.VISIBLE);
			assertFalse(states.getView(ViewState.CONTENT).getVisibility() == View.VISIBLE);
		} finally {
			BusServer.start();
		}
	}

	@Test
	public void showsThreeNearestBusesReportsStationAndPolls() throws Exception {
		// A one-slot array lets the anonymous receiver keep the latest broadcast bus list for the
		// checks below.
		String[] sent = new String[1];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent[0] = intent.getStringExtra("busstatelist");
			}
		}, new IntentFilter(Constants.busstateupdateBroadcast));
		View page = waitBuses(open("12路", "鼓楼", 0));

		// The slots read in order: the arriving bus, then buses 2 and 5 stations away, each label
		// followed by its plate.
		assertEquals("进站 豫K12002 2 站 豫K12003 5 站 豫K12004", text(page, R.id.tv_busnum1) + " " + text(page, R.id.tv_busdis1) + " "
				+ text(page, R.id.tv_busnum2) + " " + text(page, R.id.tv_busdis2) + " "
				+ text(page, R.id.tv_busnum3) + " " + text(page, R.id.tv_busdis3));
		assertEquals(color(R.drawable.btn_blue), color(page.findViewById(R.id.tv_bg1).getBackground()));
		assertEquals(color(R.drawable.btn_green), color(page.findViewById(R.id.tv_bg2).getBackground()));
		// The current-station mark is on row 6, not row 5. Bus icons appear on rows 4 and 6 and
		// not on row 8.
		assertTrue(shown(row(page, 6), R.id.tv_mark));
		assertFalse(shown(row(page, 5), R.id.tv_mark));
		assertTrue(shown(row(page, 6), R.id.iv_bus) && shown(row(page, 4), R.id.iv_bus) && !shown(row(page, 8), R.id.iv_bus));
		assertTrue(sent[0].matches(".*豫K12002.*豫K12003.*豫K12004.*") && !sent[0].contains("豫K12001"));
		// The age label must report a fix 30 to 39 seconds old.
		waitFor(() -> text(page, R.id.tv_count).matches("最近车辆定位于3\\d 秒前"));
		// The chosen station is reported with line number, station id, name and direction.
		waitFor(() -> requests(r -> "ana/sendLineStation.action".equals(r.get("route")) && "12".equals(r.get("lineNo"))
				&& "12U07".equals(r.get("stationNo")) && "鼓楼".equals(r.get("stationName")) && "0".equals(r.get("isUpDown"))) > 0);
		waitFor(() -> !SpecialLineInfo.specialLine.isEmpty());
		assertFalse(shown(page, R.id.line_point));

		waitFor(() -> !shown(page, R.id.progressBar));
		long polls = requests(BUSES);
		// Advancing the main looper 10 s must bring at least two more bus requests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> requests(BUSES) >= polls + 2);
	}


	@Test
	public void repliesAfterTheScreenClosesScheduleNoPoll() throws Exception {
		ActivityController<BusWaitActivity> screen = Robolectric.buildActivity(BusWaitActivity.class, intent("12路", "鼓楼", 0)).setup();
		View list = waitBuses(screen.get());
		View diagram = diagramFragment(screen.get()).getView();
		waitFor(() -> !shown(list, R.id.progressBar) && !shown(diagram, R.id.progressBar));
		// Both refreshes are still in flight when the screen is destroyed. After they finish and
		// 30 simulated seconds pass, the count must stay exactly two higher, so no late reply
		// starts a new poll.
		long before = requests(BUSES);
		list.findViewById(R.id.btn_refresh).performClick();
		diagram.findViewById(R.id.btn_refresh).performClick();
		screen.pause().stop().destroy();
		waitFor(() -> requests(BUSES) == before + 2 && !shown(list, R.id.progressBar) && !shown(diagram, R.id.progressBar));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		assertEquals(before + 2, requests(BUSES));
	}

	@Test
	public void nextDepartureWhenNoBusElseWaitMessageOutOfServiceHours() throws Exception {
		// With direction 1, 12路 fills the first slot with an HH:mm time and no wait message, while
		// K1 shows the wait message and a dash.
		View page = listPage(open("12路", null, 1));
		waitFor(() -> shown(page, R.id.tv_time));
		assertTrue(text(page, R.id.tv_busnum1).matches("\\d\\d:\\d\\d"));
		assertFalse(shown(page, R.id.tv_waitmsg));

		View other = listPage(open("K1", null, 1));
		waitFor(() -> shown(other, R.id.tv_waitmsg));
		assertEquals("——", text(other, R.id.tv_busnum1));

		// replies without buses and road conditions: no service hours given, then within them
		View third = listPage(open("6路", null, 0));
		waitFor(() -> shown(third, R.id.tv_waitmsg));
		// Switching 6路 to its other direction hides the wait message, but the first slot still
		// shows a dash.
		third.findViewById(R.id.btn_change).performClick();
		waitFor(() -> !shown(third, R.id.tv_waitmsg));
		assertEquals("——", text(third, R.id.tv_busnum1));
	}

	@Test
	public void comfortLineColoursBusesByFullRateAndHasOneDirection() throws Exception {
		// 3路 shows the line_point marker once the comfort list loads. After a refresh its buses
		// are coloured red, yellow and green, and the direction button is hidden.
		View page = listPage(open("3路", "钧瓷街", 0));
		waitFor(() -> shown(page, R.id.line_point));
		page.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> color(page.findViewById(R.id.tv_bg1).getBackground()) == color(R.drawable.btn_red)
				&& color(page.findViewById(R.id.tv_bg2).getBackground()) == color(R.drawable.btn_yellow)
				&& color(page.findViewById(R.id.tv_bg3).getBackground()) == color(R.drawable.btn_green));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_change).getVisibility());
	}

	@Test
	public void roadConditionsOneEntryAStationAndDetours() throws Exception {
		View page = waitBuses(open("12路", "鼓楼", 0));
		// The detour label appears on row 4 together with a hint toast. Tapping that row toasts
		// the station and the reason.
		waitFor(() -> shown(row(page, 4), R.id.tv_raoxing));
		assertEquals("点击绕行站点查看绕行原因", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(row(page, 3), R.id.tv_raoxing));
		int theme = color(R.color.theme_color);
		// Road entries colour single rows: row 3 red, row 2 orange, and row 0 keeps the theme
		// colour. K1's first row also stays the theme colour.
		assertEquals(color(R.color.red), color(row(page, 3).findViewById(R.id.v_road).getBackground()));
		assertEquals(color(R.color.orange), color(row(page, 2).findViewById(R.id.v_road).getBackground()));
		assertEquals(theme, color(row(page, 0).findViewById(R.id.v_road).getBackground()));
		row(page, 4).performClick();
		assertEquals("颍河桥:颍河桥维修，改走滨河路", ShadowToast.getTextOfLatestToast());

		View other = waitBuses(open("K1", "南站", 0));
		assertEquals(theme, color(row(other, 0).findViewById(R.id.v_road).getBackground()));
	}

	@Test
	public void lineNumberFromTheTableAndNearestStationFromTheFix() throws Exception {
		// Waits until K1 has an entry in the line table before opening its screen.
		waitFor(() -> AllLineInfo.alllines.containsKey("K1"));
		View page = waitBuses(open("K1", "商务中心区", 0));
		assertEquals("进站 豫K90101", text(page, R.id.tv_busnum1) + " " + text(page, R.id.tv_busdis1));

		// A simulated GPS fix, with no station name given, makes the 12路 list mark row 4 as the
		// current station.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(113.4861);
		fix.setLatitude(34.1579);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		idle();
		View near = listPage(open("12路", null, 0));
		waitFor(() -> text(near, R.id.tv_start).length() > 0);
		assertTrue(shown(row(near, 4), R.id.tv_mark));
	}
}
