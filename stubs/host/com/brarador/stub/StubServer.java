// Stand-in for every server the app and its weather SDK call (their hosts can't be reached here). One small
// HTTP server, reached as the JVM's HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), answers by
// path from the data folder it is given and does the servers' side of the SDK's protocol: gzip then encrypt,
// batches with lengthn, ungzip of posted bodies, city search, nearest city, user ids, authorization, push messages.
package com.brarador.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	/** The data key the SDK's DecStr decrypts with */
	private static final String DATA_KEY = "YOUR_DATA_KEY_16";
	/** Paths whose answers the client decrypts and uncompresses, and those it only decrypts */
	private static final List<String> ZIPPED = Arrays.asList("/cwapidata/", "/cityclimate/", "/adidata/", "/adinews/", "/adisubdata/", "/calendar/");
	private static final List<String> ENCRYPTED = Arrays.asList("/g/", "/area/search", "/smartWeather", "/gpns/");

	private final File data;
	private final HttpServer server;

	private StubServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, new byte[0]);
			}
		});
		server.start();
	}

	public static StubServer start(File data, int port) throws IOException {
		return new StubServer(data, port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("stub server on 127.0.0.1:" + stub.getPort() + " serving " + args[0]);
	}

	private void handle(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		String query = uri.getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0) {
			body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
		}
		String request = new String(body, StandardCharsets.UTF_8);

		if (path.equals("/cwapidata/") && query != null && query.startsWith("?")) {
			batch(exchange, query.substring(1).split("\\?")[0].split(","));
			return;
		}
		byte[] answer;
		if (path.equals("/area/search")) {
			answer = search(new JSONObject(request));
		} else if (path.startsWith("/al1/")) {
			answer = nearest(query);
		} else if (path.equals("/smartWeather")) {
			String method = new JSONObject(request).getString("method");
			answer = method.equals("uuid") ? UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8) : read("/smartWeather/" + method + ".json");
		} else if (path.equals("/gpns/msg/get")) {
			answer = messages(request);
		} else {
			answer = read(path);
		}
		if (answer == null) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, encode(path, answer));
	}

	/** cwapidata/??a.html,b.html: each file encoded on its own, the lengths in the lengthn header */
	private void batch(HttpExchange exchange, String[] files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder lengthn = new StringBuilder();
		for (String file : files) {
			byte[] content = read("/cwapidata/" + file);
			if (content == null) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] part = encode("/cwapidata/", content);
			out.write(part);
			lengthn.append(lengthn.length() == 0 ? "" : ",").append(part.length);
		}
		exchange.getResponseHeaders().add("lengthn", lengthn.toString());
		send(exchange, 200, out.toByteArray());
	}

	/** area/search: the cities of area/cities.json that hold every given condition, one page of them */
	private byte[] search(JSONObject query) throws Exception {
		JSONObject condition = query.getJSONObject("condition");
		JSONObject pagination = query.getJSONObject("pagination");
		JSONArray cities = new JSONArray(new String(read("/area/cities.json"), StandardCharsets.UTF_8));
		JSONArray found = new JSONArray();
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			boolean match = true;
			for (String key : new String[] { "nameZh", "nameEn", "areaId", "postCode", "telCode" }) {
				match &= contains(city.optString(key), condition.optString(key));
			}
			String keyWord = condition.optString("keyWord");
			match &= contains(city.optString("nameZh"), keyWord) || contains(city.optString("nameEn"), keyWord);
			if (match) {
				found.put(city);
			}
		}
		JSONArray page = new JSONArray();
		int start = pagination.optInt("start");
		for (int i = start; i < found.length() && i < start + pagination.optInt("limit"); i++) {
			page.put(found.get(i));
		}
		return new JSONObject().put("total", found.length()).put("cities", page).toString().getBytes(StandardCharsets.UTF_8);
	}

	private static boolean contains(String value, String wanted) {
		return wanted.isEmpty() || value.toLowerCase().contains(wanted.toLowerCase());
	}

	/** al1/?lon=&lat=: the city of area/cities.json nearest to the point */
	private byte[] nearest(String query) throws Exception {
		double lon = Double.NaN, lat = Double.NaN;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("lon")) {
				lon = Double.parseDouble(kv[1]);
			} else if (kv[0].equals("lat")) {
				lat = Double.parseDouble(kv[1]);
			}
		}
		JSONArray cities = new JSONArray(new String(read("/area/cities.json"), StandardCharsets.UTF_8));
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			double distance = Math.pow(city.getDouble("lon") - lon, 2) + Math.pow(city.getDouble("lat") - lat, 2);
			if (distance < bestDistance) {
				best = city;
				bestDistance = distance;
			}
		}
		JSONObject answer = best == null ? new JSONObject().put("status", "1")
				: new JSONObject().put("status", "0").put("geo", new JSONObject().put("id", best.getString("areaId")).put("name", best.getString("nameZh")));
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** gpns/msg/get, body |userId|location|msgIds|appKey|: the messages of gpns/messages.json not in msgIds */
	private byte[] messages(String request) throws Exception {
		List<String> held = Arrays.asList(request.split("\\|", -1)[3].split(","));
		JSONArray messages = new JSONArray(new String(read("/gpns/messages.json"), StandardCharsets.UTF_8));
		JSONArray fresh = new JSONArray();
		for (int i = 0; i < messages.length(); i++) {
			if (!held.contains(messages.getJSONObject(i).getString("id"))) {
				fresh.put(messages.get(i));
			}
		}
		return new JSONObject().put("s", 1).put("d", fresh).toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] read(String path) throws IOException {
		File file = new File(data, path);
		return file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath()) ? Files.readAllBytes(file.toPath()) : null;
	}

	private static byte[] encode(String path, byte[] answer) throws Exception {
		boolean zipped = ZIPPED.stream().anyMatch(path::startsWith);
		if (zipped) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(answer);
			}
			answer = out.toByteArray();
		}
		if (zipped || ENCRYPTED.stream().anyMatch(path::startsWith)) {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DATA_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			answer = cipher.doFinal(answer);
		}
		return answer;
	}

	private static void send(HttpExchange exchange, int status, byte[] answer) throws IOException {
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
