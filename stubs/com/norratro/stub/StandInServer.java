// Stand-in for the game, ticket, RO, purchase (and its REST API), jacket, ad and tracking servers: one loopback HTTP server
// (JDK com.sun.net.httpserver) on the port of the "server.web" setting. It answers each path the
// app calls from the request it gets and from server.properties, and keeps every request it got.
package com.norratro.stub;

import com.norratro.core.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is built on the first start, and each start, the first included, reloads
 * server.properties into its data and empties the request log, so a test begins from the same
 * state while the same server keeps running. Each exchange is read into a Request and logged
 * before it is answered, then routed in answer by its path. The order of the path tests matters:
 * /app/status must be matched before the catch-all /app/ branch. Answers also change the shared
 * data Properties. A purchase completion lowers or raises the balance kept for its token. A body
 * download resets ro.cutAt to 0, so only one download is cut off. Tests read the log through
 * requests and last, which copy it under its lock, and can change the data between calls through
 * data().
 */
public final class StandInServer {
	private static StandInServer instance;
	private final HttpServer server;
	private final Properties data = new Properties();
	private final List<Request> requests = new ArrayList<Request>();

	/** One request as the server got it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final String body;

		Request(HttpExchange exchange, String body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			this.query = rawQuery == null ? "" : rawQuery;
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
			}
			this.body = body;
		}

		/** A field of the query or of the form body, decoded; null when absent. */
		public String param(String name) {
			for (String source : new String[] {query, body}) {
				for (String pair : source.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && pair.substring(0, eq).equals(name)) {
						try {
							return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
						} catch (Exception e) {
							return pair.substring(eq + 1);
						}
					}
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " [" + body + "]");
		}
	}

	/** Starts the server once; later calls return the running one with its data reset. */
	public static synchronized StandInServer start() throws IOException {
		if (instance == null) {
			instance = new StandInServer(URI.create(AppConfig.get("server.web")).getPort());
		}
		instance.reset();
		return instance;
	}

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// An answer that throws is not closed: the server drops the connection as it stands.
				answer(exchange);
				exchange.close();
			}
		});
		server.start();
	}

	public synchronized void reset() throws IOException {
		data.clear();
		InputStream in = StandInServer.class.getResourceAsStream("server.properties");
		data.load(in);
		in.close();
		synchronized (requests) {
			requests.clear();
		}
	}

	public Properties data() {
		return data;
	}

	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The last request to a path that starts with the prefix, or null. */
	public Request last(String pathPrefix) {
		List<Request> all = requests();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).path.startsWith(pathPrefix)) {
				return all.get(i);
			}
		}
		return null;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		synchronized (requests) {
			requests.add(request);
		}
		String path = request.path;
		if (path.startsWith("/jacket/1.0.0/rest/versionInfo/")) {
			send(exchange, 200, "application/json", "{\"appVersion\":\"" + data.getProperty("version.appVersion")
					+ "\",\"sdkVersion\":" + data.getProperty("version.sdkVersion")
					+ ",\"noticeType\":" + data.getProperty("version.noticeType")
					+ ",\"maintenanceMessage\":\"" + data.getProperty("version.maintenanceMessage") + "\"}");
		} else if (path.equals("/ro/request")) {
			answerRo(exchange, request);
		} else if (path.startsWith("/ro/body/")) {
			answerBody(exchange, request);
		} else if (path.equals("/app/status")) {
			send(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><app><browserStatus>" + data.getProperty("app.browserStatus")
					+ "</browserStatus><notOpenBrowserVersion></notOpenBrowserVersion><packetStatus>"
					+ data.getProperty("app.packetStatus") + "</packetStatus><ad_method>" + data.getProperty("app.adMethod")
					+ "</ad_method></app>");
		} else if (path.equals("/moreApps/dataCSV2.php")) {
			send(exchange, 200, "text/plain", data.getProperty("moreapps.csv." + request.param("zoneId"), ""));
		} else if (path.startsWith("/moreApps/2/")) {
			StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>More apps</h1>");
			String[] apps = data.getProperty("moreapps.csv." + path.split("/")[3], "").split(",");
			for (int i = 0; i + 3 < apps.length; i += 4) {
				page.append("<p><a href=\"https://ad.adnetwork.example/click?adid=").append(apps[i]).append("\">")
						.append(apps[i + 1]).append("</a></p>");
			}
			send(exchange, 200, "text/html; charset=UTF-8", page.append("<p>installed: ").append(request.param("h")).append("</p></body></html>").toString());
		} else if (path.equals("/ping/moreapps")) {
			send(exchange, Integer.parseInt(data.getProperty("moreapps.pingStatus")), "text/plain", "OK");
		} else if (path.startsWith("/purchase/1.0.0/rest/")) {
			answerPurchase(exchange, request, path.substring("/purchase/1.0.0/rest/".length()));
		} else if (path.startsWith("/app/")) {
			send(exchange, 200, "text/plain", "OK");
		} else if (path.endsWith(".html")) {
			send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>" + path + "</h1><p>"
					+ request.method + "</p><pre>" + request.body + "</pre></body></html>");
		} else {
			send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	/** The rights object for the app id and build number posted. */
	private void answerRo(HttpExchange exchange, Request request) throws IOException {
		try {
			Thread.sleep(Long.parseLong(data.getProperty("ro.delayMs")));
		} catch (InterruptedException e) {
		}
		String fault = data.getProperty("ro.fault");
		if (fault.equals("http500")) {
			send(exchange, 500, "text/xml", "<error/>");
			return;
		}
		String name = data.getProperty("ro.bodyName");
		String fileName = name + request.param("appid") + ".rpk";
		String rights = "appid=" + request.param("appid") + ";buildnum=" + request.param("buildnum")
				+ ";trial=" + ("1".equals(request.param("trial")) ? "1" : "0");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<acDrm count=\"" + (fault.equals("count2") ? 2 : 1) + "\">"
				+ "<acDrmContents bodyUrl=\"" + AppConfig.get("server.web") + "ro/body/" + fileName + "\" bodyName=\"" + name
				+ "\" bodySize=\"" + data.getProperty("ro.bodySize") + "\">"
				+ Base64.getEncoder().encodeToString(rights.getBytes("UTF-8")) + "</acDrmContents></acDrm>";
		send(exchange, 200, fault.equals("badtype") ? "text/html" : "text/xml; charset=UTF-8", xml);
	}

	/**
	 * The body's bytes with their length; a Range with a matching If-Range gets the rest from that
	 * offset. A cut-off answer is sent chunked and ends without its last chunk, which the client
	 * reads as a broken stream.
	 */
	private void answerBody(HttpExchange exchange, Request request) throws IOException {
		int size = Integer.parseInt(data.getProperty("ro.bodySize"));
		int from = 0;
		String range = request.headers.get("range");
		if (range != null && "gmo-ggee".equals(request.headers.get("if-range"))) {
			from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
		}
		exchange.getResponseHeaders().add("ETag", "gmo-ggee");
		if (from > 0) {
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		int cutAt = Integer.parseInt(data.getProperty("ro.cutAt"));
		data.setProperty("ro.cutAt", "0");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, cutAt > 0 ? 0 : size - from);
		OutputStream out = exchange.getResponseBody();
		for (int i = from; i < size; i++) {
			if (cutAt > 0 && i == cutAt) {
				out.flush();
				throw new IOException("cut off at " + cutAt);
			}
			out.write(bodyByte(i));
		}
		out.close();
	}

	/**
	 * The purchase API: items, coins and options from the data, a coin balance per access token
	 * (401 for a token with none) that purchases change, or the fault the data names.
	 */
	private synchronized void answerPurchase(HttpExchange exchange, Request request, String api) throws IOException {
		String fault = data.getProperty("purchase.fault");
		String token = request.param("accessToken");
		String balanceKey = "purchase.balance." + token;
		if (fault.matches("[0-9]+") || (token != null && !"true".equals(request.param("social")) && !data.containsKey(balanceKey))) {
			send(exchange, fault.matches("[0-9]+") ? Integer.parseInt(fault) : 401, "application/json", "{}");
			return;
		}
		try {
			JSONArray items = new JSONArray(data.getProperty("purchase.items"));
			JSONArray coins = new JSONArray(data.getProperty("purchase.coins"));
			JSONObject item = find(items, "itemCode", request.param("itemCode"));
			JSONObject coin = find(coins, "coinId", request.param("coinId"));
			int balance = Integer.parseInt(data.getProperty(balanceKey, "0"));
			int price = item == null ? 0 : item.getInt("price");
			JSONObject answer = new JSONObject();
			if (!fault.isEmpty() || (api.matches("itemInfo|purchaseStart|paymentId|purchaseComplete") && item == null)) {
				answer.put("errorCode", fault.isEmpty() ? "P64" : fault);
			} else if (api.equals("itemList")) {
				answer.put("items", items);
			} else if (api.equals("itemInfo")) {
				answer.put("item", item);
			} else if (api.equals("coinList")) {
				answer.put("coins", coins);
			} else if (api.equals("coinBalance")) {
				answer.put("coinBalance", String.valueOf(balance));
			} else if (api.equals("purchaseOption")) {
				answer.put("options", new JSONArray(data.getProperty("purchase.options")));
			} else if (api.equals("purchaseStart")) {
				answer.put("coinStatus", item != null && balance >= price ? 0 : 1);
			} else if (api.equals("paymentId")) {
				answer.put("paymentId", "PAY" + requests.size());
			} else if (api.equals("purchaseComplete")) {
				data.setProperty(balanceKey, String.valueOf(balance - price));
				answer.put("purchaseItem", new JSONObject().put("itemCode", request.param("itemCode")).put("quantity", 1)
						.put("settlementKey", "G" + price));
			} else if (api.equals("purchaseInfo")) {
				answer.put("recoveryPending", Boolean.parseBoolean(data.getProperty("purchase.recoveryPending")))
						.put("accessToken", token).put("purchaseId", request.param("purchaseCookie"));
			} else if (api.equals("output")) {
				answer.put("target", request.param("target")).put("extra", request.param("extra")).put("flag", request.param("flag"));
			} else if (api.equals("inAppKey")) {
				answer.put("appKey", "key-" + request.param("appId"));
			} else if (api.equals("forward")) {
				answer.put("forward", AppConfig.get("server.web") + "game/1.0.0/view/coin/itemComplete.html");
			} else if (api.matches("coinPurchaseComplete|itemPurchaseComplete|itemRecovery") && token != null) {
				// The store's coins are credited, and an item named with them is bought.
				data.setProperty(balanceKey, String.valueOf(balance + (coin == null ? 0 : coin.getInt("coinQuantity")) - price));
			} else if (!api.matches("socialPurchaseComplete|socialRecovery|registerPurchase|consumeError")) {
				send(exchange, 404, "text/plain", "no API " + api);
				return;
			}
			send(exchange, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject find(JSONArray rows, String name, String value) {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.optJSONObject(i).optString(name).equals(value)) {
				return rows.optJSONObject(i);
			}
		}
		return null;
	}

	/** The game data's byte at an offset. */
	public static int bodyByte(int offset) {
		return (offset * 31 + 7) & 0xff;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
