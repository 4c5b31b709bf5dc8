package com.belmedor.areabusassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.NotificationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.yuzhou.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Consumer;

import net.tsz.afinal.http.AjaxParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import busserver.BusServer;

/** NotificationUtil and HttpUtils (util instrumented, so the cache sees Robolectric's clock). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belmedor.areabusassistant.util")
public class UtilTest extends TestApp {
	private Application app;
	private HttpUtils http;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		http = HttpUtils.getSington(app);
	}

	/** What a request hands its callback: the reply, or the failure. */
	private static class Result implements ResultCallBack {
		/**
		 * Both fields stay null while the request is pending; call waits for either one.
		 */
		Object value;
		Throwable error;

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(Object object) {
			value = object;
		}

		@Override
		public void onFailure(Throwable throwable, int errorNo, String strMsg) {
			error = throwable;
		}
	}

	private static Result call(Consumer<ResultCallBack> request) throws InterruptedException {
		Result result = new Result();
		request.accept(result);
		// A callback that never fires fails the test with "timed out" after waitFor's ten seconds.
		waitFor(() -> result.value != null || result.error != null);
		return result;
	}

	private static AjaxParams params(String... keysAndValues) {
		AjaxParams params = new AjaxParams();
		// Keys and values alternate: params("lineNo", "12", "isUpDown", "0") makes two puts, and
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void notificationIsPostedAndCancelled() {
		NotificationUtil.addNotificaction(app, "到站提醒", "12路即将到站");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws if nothing was posted.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("到站提醒", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("12路即将到站", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
		NotificationUtil.cancel(app);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void cachedPostAnswersForFiveMinutesButNotAnEmptyList() throws Exception {
		// The server knows 12路 but answers "[]" for 98路.
		AjaxParams line = params("lineName", "12路"), unknown = params("lineName", "98路");
		Object fresh = call(cb -> http.post(ServerURL.url_getLineAll, line, true, cb)).value;
		assertEquals("[]", call(cb -> http.post(ServerURL.url_getLineAll, unknown, true, cb)).value);
		assertTrue(fresh.toString().startsWith("[{\"lineInfo\""));
		// With the server down, only a cached reply can succeed.
		BusServer.stop();
		try {
			assertEquals(fresh, call(cb -> http.post(ServerURL.url_getLineAll, line, true, cb)).value);
			// The empty list was not cached, so this request reaches the stopped server and fails.
			assertNotNull(call(cb -> http.post(ServerURL.url_getLineAll, unknown, true, cb)).error);
			// 301 s is just past the five-minute lifetime, so the 12路 entry has expired and the
			// next request fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
			assertNotNull(call(cb -> http.post(ServerURL.url_getLineAll, line, true, cb)).error);
		} finally {
			BusServer.start();
		}
	}

	@Test
	public void getAnswersFromServerThenCache() throws Exception {
		assertEquals("[\"3\"]", call(cb -> http.get(ServerURL.url_getComfortLine, true, cb)).value);
		BusServer.stop();
		try {
			assertEquals("[\"3\"]", call(cb -> http.get(ServerURL.url_getComfortLine, true, cb)).value);
		} finally {
			BusServer.start();
		}
	}

	@Test
	public void offlinePostFailsAtOnce() {
		// A null active network makes the helper treat the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Result result = new Result();
		// Without call or any looper run, the error is already set when this returns, so the
		// failure is synchronous.
		http.post(ServerURL.url_getAllLines, params(), result);
		assertNotNull(result.error);
	}

	@Test
	public void busRepliesAreDecryptedOrFail() throws Exception {
		Object reply = call(cb -> http.post(ServerURL.url_getBusWaiting, params("lineNo", "12", "isUpDown", "0"), cb)).value;
		// The reply has been decrypted into a JSON object containing a plate number.
		assertTrue(reply.toString().startsWith("{") && reply.toString().contains("\"豫K12002\""));

		// The bus server is stopped first to free its port for the plain server.
		BusServer.stop();
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", BusServer.PORT), 0);
		plain.createContext("/", exchange -> {
			byte[] body = "not encrypted".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			// The plain body cannot be decrypted, so the request fails.
			assertNotNull(call(cb -> http.post(ServerURL.url_getBusWaiting, params("lineNo", "12"), cb)).error);
		} finally {
			// stop(0) frees the port at once, before BusServer binds it again.
			plain.stop(0);
			BusServer.start();
		}
	}

	@Test
	public void networkTimeAndToken() throws Exception {
		long now = System.currentTimeMillis();
		long millis = (Long) call(cb -> http.getBaiduDatetime(null, cb)).value;
		// The first time call must return epoch milliseconds within a minute of the local clock.
		assertTrue(Math.abs(millis - now) < 60000);
		assertTrue(call(cb -> http.getNetDatetime("http://127.0.0.1:" + BusServer.PORT + "/", "HH:mm", cb)).value.toString()
				.matches("\\d\\d:\\d\\d"));
		assertNotNull(call(cb -> http.getNetDatetime("no address", null, cb)).error);
		// A malformed URL and a port with nothing listening must both fail.
		assertNotNull(call(cb -> http.getNetDatetime("http://127.0.0.1:1/", null, cb)).error);

		char[] token = HttpUtils.convertToken().toCharArray();
		for (int i = 0; i < token.length; i++) {
			// XOR with 'u' is its own inverse, so this turns the token back into digits; '1'
			// (0x31) XOR 'u' (0x75) is 'D' (0x44) and back again.
			token[i] ^= 'u';
		}
		assertTrue(Math.abs(Long.parseLong(new String(token)) - now) < 60000);
	}
}
