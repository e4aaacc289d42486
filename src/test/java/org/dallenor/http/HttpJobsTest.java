/*
 * Tests WebHttpGet.getHtml, WebHttpGetTread.threadGet and unurl, and WebResponse.getResponse and
 * unurl against a JDK HttpServer started once on loopback and stopped after all tests. The handler
 * sends TEXT as GBK bytes for every path, with status 200 for /plain and /named and 404 otherwise.
 * REFUSED targets port 1, where the tests expect connections to be refused. lastHeaders lets tests
 * check what the client sent.
 */
package org.dallenor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * 在127.0.0.1上自启的服务器: /plain 不声明字符集的GBK页面, /named 声明charset=gbk的GBK页面, 其余404
 */
public class HttpJobsTest {

	private static final String TEXT = "新浪体育中文页面";
	private static final String REFUSED = "http://127.0.0.1:1/refused";
	private static HttpServer server;
	private static String base;
	/**
	 * Volatile because the handler writes it on a server thread and test methods read it on
	 * theirs.
	 */
	private static volatile Headers lastHeaders;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back into base once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			String path = exchange.getRequestURI().getPath();
			byte[] body = TEXT.getBytes("gbk");
			if (path.equals("/plain") || path.equals("/named")) {
				exchange.getResponseHeaders().set("Content-Type", path.equals("/named") ? "text/html; charset=gbk" : "text/html");
				exchange.sendResponseHeaders(200, body.length);
			} else {
				// The 404 reply still carries the full body, so a client must judge by status, not
				// by whether content arrived.
				exchange.sendResponseHeaders(404, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getHtmlReadsUnnamedCharsetAsGbkWithHeaders() {
		assertEquals(TEXT, new WebHttpGet().getHtml(base + "/plain"));
		assertEquals("<WEIBO_COOKIE>", lastHeaders.getFirst("Cookie"));
		assertEquals("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:46.0) Gecko/20100101 Firefox/46.0", lastHeaders.getFirst("User-Agent"));
	}

	@Test
	public void getHtmlGivesEmptyForNot200AndUrlWhenRefused() {
		assertEquals("", new WebHttpGet().getHtml(base + "/missing"));
		// On a refused connection getHtml returns the URL itself, unlike the empty string for a
		// 404.
		assertEquals(REFUSED, new WebHttpGet().getHtml(REFUSED));
	}

	@Test
	public void threadGetMapsEveryUrlNullWhereRefused() throws Exception {
		String again = REFUSED + "/again";
		Map<String, String> pages = WebHttpGetTread.threadGet(Arrays.asList(base + "/named", base + "/plain", REFUSED, again));
		assertEquals(4, pages.size());
		assertEquals(TEXT, pages.get(base + "/named"));
		// A refused URL still gets a key, mapped to null, which is why the map size is 4.
		assertNull(pages.get(REFUSED));
		// A new instance still reports both refused URLs, so what threadGet records is visible
		// beyond the instances it used.
		assertEquals(new HashSet<String>(Arrays.asList(REFUSED, again)), new HashSet<String>(new WebHttpGetTread().unurl()));
	}

	private static WebResponse response(String url) {
		return new WebResponse(HttpClients.createDefault(), HttpClientContext.create(), new HttpGet(url));
	}

	@Test
	public void getResponseReadsNamedCharsetElseUtf8() throws Exception {
		assertEquals(TEXT, response(base + "/named").getResponse());
		// With no declared charset getResponse decodes as UTF-8, so the expected value is the GBK
		// bytes read as UTF-8.
		assertEquals(new String(TEXT.getBytes("gbk"), "utf-8"), response(base + "/plain").getResponse());
	}

	@Test
	public void getResponseGivesNullForNot200AndListsRefusedUrl() {
		assertNull(response(base + "/missing").getResponse());
		WebResponse refused = response(REFUSED);
		assertNull(refused.getResponse());
		// This response's unurl holds exactly the one URL it failed to reach.
		assertEquals(Collections.singletonList(REFUSED), refused.unurl());
	}
}
