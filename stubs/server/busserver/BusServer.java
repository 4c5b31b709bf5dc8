/*
 * Stand-in for the bus server (ServerURL.IP_MAIN, "WifiBusInterface"), which can't be reached from
 * here. A small HTTP server on 127.0.0.1:20066 that answers the routes the app calls from the data
 * file buslines.json beside it: lines, stations, route points, buses (their positions and fix times
 * worked out from the data and the clock), road conditions, detours and schedules. The WaitBusLine
 * reply is AES/CBC/PKCS5Padding encrypted and Base64 encoded with the key and IV the app decrypts
 * with (AESOperator). Every request is kept in REQUESTS; position reports are printed too.
 */
package busserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BusServer {
	public static final int PORT = 20066;
	public static final File DATA = new File("stubs/server/buslines.json");
	private static final String PREFIX = "/WifiBusInterface/";
	private static final String KEY = "yzbuswait2016key";
	private static final String IV = "yzbuswait2016iv0";

	/** Every request received: its form fields, and its route under "route". */
	public static final List<Map<String, String>> REQUESTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static HttpServer server;
	private static JsonObject data;

	/** Starts the server once; a port already taken means another copy serves it, and is no error. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		data = JsonParser.parseString(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext(PREFIX, BusServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String route = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Map<String, String> request = new LinkedHashMap<String, String>(params);
		request.put("route", route);
		REQUESTS.add(request);
		String reply;
		try {
			reply = answer(route, params);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String answer(String route, Map<String, String> params) throws Exception {
		switch (route) {
		case "transfer/line!getAllLines.action": {
			JsonArray lines = new JsonArray();
			for (JsonElement line : data.getAsJsonArray("lines")) {
				JsonObject item = new JsonObject();
				item.add("lineName", line.getAsJsonObject().get("lineName"));
				item.add("lineNo", line.getAsJsonObject().get("lineNo"));
				lines.add(item);
			}
			return lines.toString();
		}
		case "transfer/line!getLineAll.action": {
			JsonArray directions = new JsonArray();
			JsonObject line = findLine("lineName", params.get("lineName"));
			if (line != null) {
				for (JsonElement d : line.getAsJsonArray("directions")) {
					JsonObject direction = d.getAsJsonObject();
					JsonObject info = new JsonObject();
					info.add("lineInfo", direction.get("lineInfo"));
					info.add("stations", direction.get("stations"));
					JsonArray points = new JsonArray();
					for (JsonElement p : direction.getAsJsonArray("points")) {
						JsonObject point = new JsonObject();
						point.add("lng", p.getAsJsonArray().get(0));
						point.add("lat", p.getAsJsonArray().get(1));
						points.add(point);
					}
					info.add("points", points);
					info.addProperty("stationNum", 0);
					directions.add(info);
				}
			}
			return directions.toString();
		}
		case "transfer/bus!WaitBusLine.action":
			return encrypt(waitBusLine(direction("lineNo", params)).toString());
		case "transfer/line!getAway.action": {
			JsonObject direction = direction("lineName", params);
			return direction == null ? "[]" : direction.get("away").toString();
		}
		case "transfer/line!getComfortLine.action":
			return data.get("comfortLines").toString();
		case "ana/sendLineStation.action":
			System.out.println("BusServer: position report " + params);
			return "{\"resultCode\":" + (params.containsKey("lineNo") && params.containsKey("stationNo") ? 0 : 1) + "}";
		default:
			return null;
		}
	}

	/** Buses with their positions and fix times, road conditions, service hours and the schedule of one direction. */
	private static JsonObject waitBusLine(JsonObject direction) {
		JsonObject reply = new JsonObject();
		JsonArray buses = new JsonArray();
		JsonArray road = new JsonArray();
		String nextTime = "";
		if (direction != null) {
			JsonArray stations = direction.getAsJsonArray("stations");
			long now = new Date().getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (JsonElement b : direction.has("buses") ? direction.getAsJsonArray("buses") : new JsonArray()) {
				JsonObject bus = b.getAsJsonObject().deepCopy();
				int index = bus.get("labelNo").getAsInt() - 1;
				JsonObject at = stations.get(index).getAsJsonObject();
				JsonObject next = stations.get(Math.min(index + 1, stations.size() - 1)).getAsJsonObject();
				boolean onStation = bus.get("onStation").getAsInt() == 1;
				bus.addProperty("lng", String.valueOf(onStation ? coordinate(at, "lng") : (coordinate(at, "lng") + coordinate(next, "lng")) / 2));
				bus.addProperty("lat", String.valueOf(onStation ? coordinate(at, "lat") : (coordinate(at, "lat") + coordinate(next, "lat")) / 2));
				bus.addProperty("siteTime", format.format(new Date(now - bus.remove("age").getAsLong() * 1000)));
				buses.add(bus);
			}
			JsonArray speeds = direction.has("road") ? direction.getAsJsonArray("road") : new JsonArray();
			for (int i = 0; i < speeds.size(); i++) {
				JsonObject segment = new JsonObject();
				segment.addProperty("label_no", i);
				segment.addProperty("speed", speeds.get(i).getAsString());
				road.add(segment);
			}
			if (direction.has("beginTime")) {
				reply.add("beginTime", direction.get("beginTime"));
				reply.add("endTime", direction.get("endTime"));
			}
			if (direction.has("headway")) {
				nextTime = nextDeparture(direction.get("beginTime").getAsString(), direction.get("endTime").getAsString(),
						direction.get("headway").getAsInt(), new SimpleDateFormat("HH:mm").format(new Date(now)));
			}
		}
		// a direction that lists no buses or no road conditions answers without those fields
		if (direction == null || direction.has("buses")) {
			reply.add("bus", buses);
		}
		if (direction == null || direction.has("road")) {
			reply.add("road", road);
		}
		reply.addProperty("nextTime", nextTime);
		return reply;
	}

	/** The first departure from first, every headway minutes, and last, that is not before now; "" after the last. */
	private static String nextDeparture(String first, String last, int headway, String now) {
		int from = minutes(now);
		for (int t = minutes(first); t < minutes(last); t += headway) {
			if (t >= from) {
				return String.format("%02d:%02d", t / 60, t % 60);
			}
		}
		return from <= minutes(last) ? last : "";
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	private static double coordinate(JsonObject station, String name) {
		return station.get(name).getAsDouble();
	}

	private static JsonObject findLine(String key, String value) {
		for (JsonElement line : data.getAsJsonArray("lines")) {
			if (line.getAsJsonObject().get(key).getAsString().equals(value)) {
				return line.getAsJsonObject();
			}
		}
		return null;
	}

	/** The direction isUpDown of the line whose key field is the request's, or null. */
	private static JsonObject direction(String key, Map<String, String> params) {
		JsonObject line = findLine(key, params.get(key));
		int isUpDown = Integer.parseInt(params.getOrDefault("isUpDown", "0"));
		if (line == null || isUpDown < 0 || isUpDown >= line.getAsJsonArray("directions").size()) {
			return null;
		}
		return line.getAsJsonArray("directions").get(isUpDown).getAsJsonObject();
	}

	private static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
