/*
 * Checks reptileClass and httpConnect against a local HttpServer that is started fresh for each
 * test on a free port. The /a and /b contexts serve link markup for regex extraction. /post
 * records the method, the X-Test header and the body it receives into fields, so a test can assert
 * what the client sent, and replies in GBK. /missing returns 404 to check how errors are handled.
 * The last two tests call the static helpers directly, without the server.
 */
package com.evledex.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evledex.net.httpConnect;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class reptileClassTest {
	private HttpServer server;
	private String base;
	/**
	 * These fields are written by the /post handler on the server thread and read by the test
	 * after reqWebPage returns.
	 */
	private String method, header, body;

	@BeforeEach
	public void start() throws IOException {
		// Port 0 lets the operating system choose a free port, which is read back from getAddress
		// to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The page holds "/x" twice, so the test can check that the duplicate is dropped.
		server.createContext("/a", ex -> reply(ex, 200, "<a href=\"/x\"></a><a href=\"/y\"></a><a href=\"/x\"></a>".getBytes("UTF-8")));
		server.createContext("/b", ex -> reply(ex, 200, "<a href=\"/z\"></a>".getBytes("UTF-8")));
		server.createContext("/post", ex -> {
			method = ex.getRequestMethod();
			header = ex.getRequestHeaders().getFirst("X-Test");
			body = new String(readAll(ex.getRequestBody()), "UTF-8");
			reply(ex, 200, "<b>你好</b><b>世界</b>".getBytes("GBK"));
		});
		server.createContext("/missing", ex -> reply(ex, 404, "no".getBytes("UTF-8")));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	public void stop() {
		server.stop(0);
	}

	/**
	 * The response length is sent with the headers before the body, and closing the stream ends
	 * the exchange.
	 */
	private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len;
		while ((len = in.read(b)) > 0) {
			out.write(b, 0, len);
		}
		return out.toByteArray();
	}

	@Test
	public void reqWebPageKeepsDistinctMatchesOfLatestPage() throws IOException {
		reptileClass r = new reptileClass();
		// Three matches come back as two, in first-seen order. Calling the method again on the
		// same object replaces the earlier result instead of adding to it.
		r.reqWebPage(base + "/a", "href=\"[^\"]*\"");
		assertEquals(Arrays.asList("href=\"/x\"", "href=\"/y\""), r.getData());
		r.reqWebPage(base + "/b", "href=\"[^\"]*\"");
		assertEquals(Arrays.asList("href=\"/z\""), r.getData());
	}

	@Test
	public void postWithHeaderAndGbkReply() throws IOException {
		reptileClass r = new reptileClass();
		r.reqBody = "q=1&r=2";
		r.head = new HashMap<String, String>();
		r.head.put("X-Test", "yes");
		r.RespEncoding = "GBK";
		// The lookbehind keeps only the text between tags. It can be read back only if the GBK
		// bytes are decoded with RespEncoding "GBK".
		r.reqWebPage(base + "/post", "(?<=<b>)[^<]*");
		assertEquals("POST", method);
		assertEquals("yes", header);
		assertEquals("q=1&r=2", body);
		assertEquals(Arrays.asList("你好", "世界"), r.getData());
	}

	@Test
	public void errorStatusThrows() {
		// A 404 reply has to come out of reqWebPage as an IOException.
		assertThrows(IOException.class, () -> new reptileClass().reqWebPage(base + "/missing", "x"));
	}

	@Test
	public void getDataFromStreamKeepsLineBreaks() {
		assertEquals("a\r\nb\n", httpConnect.getDataFromStream(0, new BufferedReader(new StringReader("a\r\nb\n"))));
	}

	@Test
	public void replaceRegular() {
		// Each run of digits is removed: "a1-b22-c333" becomes "a-b-c".
		assertEquals("a-b-c", reptileClass.replaceRegular("a1-b22-c333", "\\d+"));
	}
}
