/*
 * Runs HttpConnection against a local JDK HttpServer. Its /echo handler records each request's
 * method, URI, User-Agent, Cookie and body, sets a session cookie and answers with a 3000-line
 * body. fetch drives one connection in the order the class needs: setters, connect, the optional
 * post key and value, execute, then reads with getBody and readNextBody until getReadSize is 0,
 * and finally close. The tests check the recorded requests for ServiceHelper's common values, and
 * check the statuses given for a refused URL and an unreachable one.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private HttpServer server;
	/**
	 * Filled on the server's threads and read by the test, so writes lock on the list.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * 3000 lines, enough that the body takes more than one read.
	 */
	private final StringBuilder body = new StringBuilder();

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < 3000; i++) {
			body.append("line ").append(i).append('\n');
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String post = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\nUA=" + exchange.getRequestHeaders().getFirst("User-Agent")
						+ "\nCookie=" + exchange.getRequestHeaders().getFirst("Cookie") + "\nPOST=" + post);
			}
			// The POST test expects this cookie back after the GET's response set it, even though
			// each fetch uses a new HttpConnection.
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/");
			byte[] out = body.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo?x=1";
	}

	/**
	 * In the tests below, method 0 makes a GET and method 2 a POST.
	 */
	private String fetch(int method, String postKey, String postValue) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HttpConnection http = new HttpConnection(0);
		http.setSubType(-1);
		http.setContext(app);
		// connect returns 0 without reaching the server; the request goes out in execute, as the
		// test with a stopped server shows.
		assertEquals(0, http.connect(url(), method, 0));
		if (postKey != null) {
			http.setPostKey(postKey);
			http.setPostValue(postValue);
		}
		http.execute();
		assertEquals(200, http.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int chunks = 0;
		// Reads while the last read gave bytes; afterwards the body is empty and the status is
		// -29.
		while (http.getReadSize() > 0) {
			out.write(http.getBody());
			http.readNextBody();
			chunks++;
		}
		assertEquals(0, http.getBody().length);
		assertEquals(-29, http.getStatus());
		http.close();
		assertTrue(chunks > 1);
		return out.toString("UTF-8");
	}

	@Test
	public void getAndPostCarryTheCommonValuesAndTheCookie() throws Exception {
		assertEquals(body.toString(), fetch(0, null, null));
		// The value a b&c reaches the body form-encoded as a+b%26c.
		assertEquals(body.toString(), fetch(2, "name", "a b&c"));

		String get = requests.get(0);
		// A GET appends the hashed IMEI, the hashed IMSI and the common query to the URL's own
		// x=1.
		assertTrue(get, get.startsWith("GET /echo?x=1&" + ServiceHelper.getHashImei() + "&" + ServiceHelper.getHashImsi()));
		assertTrue(get, get.contains("&" + ServiceHelper.getQuery()));
		assertTrue(get, get.contains("UA=" + ServiceHelper.getUserAgent()));

		String post = requests.get(1);
		// A POST adds he= to the URL and puts the common query, then the post pair, in the body.
		assertTrue(post, post.startsWith("POST /echo?x=1&he="));
		assertTrue(post, post.contains("POST=" + ServiceHelper.getQuery() + "&name=a+b%26c"));
		assertTrue(post, post.contains("Cookie=session=abc123"));
	}

	@Test
	public void aUrlThatIsNotHttpIsRefusedAndAServerThatIsGoneLeavesItUnconnected() {
		HttpConnection http = new HttpConnection(0);
		http.setContext(RuntimeEnvironment.getApplication());
		// connect refuses a non-http scheme with -17.
		assertEquals(-17, http.connect("ftp://127.0.0.1/file", 0, 0));

		String gone = url();
		// With the server stopped, connect still returns 0 and execute sets status -28.
		server.stop(0);
		http = new HttpConnection(0);
		http.setContext(RuntimeEnvironment.getApplication());
		assertEquals(0, http.connect(gone, 0, 0));
		http.execute();
		assertEquals(-28, http.getStatus());
	}
}
