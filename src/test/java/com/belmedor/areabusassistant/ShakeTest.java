package com.belmedor.areabusassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.yuzhou.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** A shake with the voice setting on announces the buses. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest extends TestApp {
	private Application app;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before any test opens the activity, so it already exists when the
		// page registers for it.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	private void voice(boolean on) {
		// Written before the activity is opened, so the page reads the setting as it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice", on).commit();
	}

	private void shake(float z) {
		// Only z is set, so the reading's magnitude equals z.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
		idle();
	}

	private static String spoken() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("SpeechSynthesizer");
		// The last log item is the most recent utterance; null means nothing was spoken.
		return items.isEmpty() ? null : items.get(items.size() - 1).msg;
	}

	@Test
	public void shakeVibratesAndSpeaksTheBusesWhileMarkingTheStation() throws Exception {
		voice(true);
		View list = waitBuses(open("12路", "鼓楼", 0));
		// 9.8 is about resting gravity, so it must not count as a shake.
		shake(9.8f);
		assertNull(spoken());
		shake(25f);
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("第1班车,'豫K12002',已进站;第2班车,'豫K12003',距离当前站点还有2站;第3班车,'豫K12004',距离当前站点还有5站;", spoken());
		// Row 6 is 鼓楼, the current station.
		assertEquals("播报中", text(row(list, 6), R.id.tv_mark));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("当前站", text(row(list, 6), R.id.tv_mark));
	}

	@Test
	public void noBusSaysSoAndVoiceOffIgnoresShakes() throws Exception {
		voice(true);
		View list = listPage(open("K1", null, 1));
		// A visible wait message means the page has decided there are no buses.
		waitFor(() -> shown(list, R.id.tv_waitmsg));
		shake(25f);
		assertEquals("暂无车辆信息", spoken());

		voice(false);
		BusWaitActivity quiet = open("12路", "鼓楼", 0);
		// With voice off, the list fragment, which is the shake listener, is not registered with
		// the sensor manager.
		assertFalse(shadowOf(sensors).hasListener(quiet.buswaitFragment));
	}
}
