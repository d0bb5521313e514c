// Stand-in for the servers the app reaches (not here): one loopback HTTP server on 127.0.0.1 and a
// free port. It serves the mediation file stubs/host/mediation.txt at mediation/<name>.txt, a
// download target at download/data.bin, and plays the GarleNo ad server under garleno/: POST ads
// answers a configuration and the campaigns of the asked type not in the request's history (401
// without an access token); logs, events and cards answer 200. Every request is kept.
package com.dravilix.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class HostServer {
	public HostServer() throws IOException {
		_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_Server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange);
			}
		});
		_Server.setExecutor(Executors.newCachedThreadPool());
		_Server.start();
		serve("/mediation/freecell-2-android.txt", Files.readAllBytes(Paths.get("stubs/host/mediation.txt")));
		serve("/download/data.bin", "downloaded bytes".getBytes("UTF-8"));
	}

	/**
	 * The server's address, ending with a slash.
	 */
	public String address() {
		return "http://127.0.0.1:" + _Server.getAddress().getPort() + "/";
	}

	public void serve(String path, byte[] body) {
		_Files.put(path, body);
	}

	/**
	 * Each request so far as method, path and query, and body when it has one.
	 */
	public synchronized List<String> requests() {
		return new ArrayList<String>(_Requests);
	}

	public void stop() {
		_Server.stop(0);
	}

	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		synchronized(this) {
			_Requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
		}

		int status = 200;
		byte[] answer = new byte[0];
		if(path.equals("/garleno/ads")) {
			String ads = ads(JsonParser.parseString(body).getAsJsonObject());
			if(ads == null) {
				status = 401;
			}
			else {
				answer = ads.getBytes("UTF-8");
			}
		}
		else if(_Files.containsKey(path)) {
			answer = _Files.get(path);
		}
		else if(!path.startsWith("/garleno/")) {
			status = 404;
		}

		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream output = exchange.getResponseBody();
		output.write(answer);
		output.close();
	}

	private String ads(JsonObject request) {
		JsonObject app = request.getAsJsonObject("publisherApp");
		if(!app.has("accessToken") || app.get("accessToken").getAsString().isEmpty()) {
			return null;
		}

		String product = app.get("productNameApp").getAsString();
		String list = product.equals("interstitialAd") ? "cards" : product.equals("interstitialVideo") ? "videos" : "rewardedVideos";
		Set<Long> history = new HashSet<Long>();
		for(JsonElement id : request.getAsJsonObject("history").getAsJsonArray("campaignIds")) {
			history.add(id.getAsLong());
		}

		JsonArray campaigns = new JsonArray();
		for(long id : CAMPAIGNS.get(list)) {
			if(!history.contains(id)) {
				JsonObject campaign = new JsonObject();
				campaign.addProperty("campaignId", id);
				campaign.addProperty("cardUrl", address() + "garleno/card/" + id);
				campaign.addProperty("impressionUrl", address() + "garleno/event/impression/" + id);
				campaigns.add(campaign);
			}
		}

		JsonObject configuration = new JsonObject();
		configuration.addProperty("numDaysStoreServedCampaigns", 5);
		configuration.addProperty("nextRequestIntervalSec", 600);
		JsonObject response = new JsonObject();
		response.add("configuration", configuration);
		response.add(list, campaigns);
		return response.toString();
	}

	private static String read(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int count;
		while((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		return output.toString("UTF-8");
	}

	private static final Map<String, long[]> CAMPAIGNS = Map.of("cards", new long[] {1, 2, 3}, "videos", new long[] {4, 5}, "rewardedVideos", new long[] {6, 7});

	private final HttpServer _Server;
	private final Map<String, byte[]> _Files = new ConcurrentHashMap<String, byte[]>();
	private final List<String> _Requests = new ArrayList<String>();
}
