/*
 * Tests HTTPConnection and JSONParser against a JDK HttpServer on a free local port, started
 * before each test and stopped after it. The handler answers /body with the bytes of the body
 * field and every other path with an echo of method, raw query and request body; only /missing
 * gets status 404. The tests cover download size and content, timeouts against a socket that never
 * answers, decoding by byte order mark, a malformed URL, form posting, charset stream conversion,
 * request signing, and signed GET and POST.
 */
package com.lorlavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTPConnection and JSONParser against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {

	private HttpServer server;
	/**
	 * The base address with the port the server received, set in startServer.
	 */
	private String url;
	/** What /body answers. */
	private byte[] body = new byte[0];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// For example, a POST to /form with body a=1 echoes "POST null a=1", because a missing
			// query makes getRawQuery null, which concatenates as the word null.
			byte[] answer = path.equals("/body") ? body
					: (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
							+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
							.getBytes(StandardCharsets.UTF_8);
			// Length -1 tells HttpServer that no body follows; 0 would instead mean a chunked
			// body. Any other length sends exactly those bytes.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static List<NameValuePair> form(String... namesAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The arguments pair up as name, then value, so callers pass an even count.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return pairs;
	}

	private String decoded(String charset, String text) throws Exception {
		body = text.getBytes(charset);
		// Each call replaces the /body answer before fetching it, so the decoder sees exactly
		// these bytes.
		return new HTTPConnection(url + "/body").getStringContent();
	}

	@Test
	public void downloadGivesSizeStringAndBytes() {
		body = "hello, world".getBytes(StandardCharsets.UTF_8);
		HTTPConnection connection = new HTTPConnection(url + "/body");
		// total is the downloaded size, 12 bytes for "hello, world".
		assertEquals(12, connection.total);
		assertEquals("hello, world", connection.getString());
		assertEquals("hello, world", new String(connection.getArrByteContent(), StandardCharsets.UTF_8));
	}

	@Test
	public void serverThatNeverAnswersTimesOut() throws Exception {
		// Nothing ever accepts on this socket. Connections wait in its backlog of 2 and no reply
		// comes, so the clients must end by their own timeouts.
		try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			String silentUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			// Each call runs on its own thread and is read with a 20-second limit, so a hang fails
			// the test instead of blocking it.
			FutureTask<Integer> size = new FutureTask<>(() -> new HTTPConnection(silentUrl).total);
			FutureTask<String> post = new FutureTask<>(() -> new JSONParser().makeHttpRequest(silentUrl, "POST", form()));
			new Thread(size).start();
			new Thread(post).start();
			// A timed-out download reports total 0, and a timed-out request returns null.
			assertEquals(0, (int) size.get(20, TimeUnit.SECONDS));
			assertNull(post.get(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void stringContentDecodesByByteOrderMark() throws Exception {
		// UTF-8 keeps U+FEFF in the string, while every UTF-16 and UTF-32 form has it removed.
		assertEquals("\uFEFFcafé", decoded("UTF-8", "\uFEFFcafé"));
		assertEquals("café", decoded("UTF-16BE", "\uFEFFcafé"));
		assertEquals("café", decoded("UTF-16LE", "\uFEFFcafé"));
		assertEquals("café", decoded("UTF-32BE", "\uFEFFcafé"));
		assertEquals("café", decoded("UTF-32LE", "\uFEFFcafé"));
		assertEquals("plain", decoded("US-ASCII", "plain"));
		// An empty body gives null, not "".
		assertNull(decoded("US-ASCII", ""));
	}

	@Test
	public void badUrlGivesNullAndZero() {
		// The space makes the host invalid. The constructor does not throw, total stays 0 and
		// every getter gives null.
		HTTPConnection connection = new HTTPConnection("http://bad host/");
		assertEquals(0, connection.total);
		assertNull(connection.getString());
		assertNull(connection.getStringContent());
		assertNull(connection.getArrByteContent());
	}

	@Test
	public void sendDataPostsFormAndReturnsBodyOnlyOn200() {
		HTTPConnection connection = new HTTPConnection(url + "/form");
		// The echo shows no query, shows the form encoded with the space as "+", and ends with a
		// newline that the client adds, since the server's echo has none.
		assertEquals("POST null a=1&b=x+y\n", connection.SendData(url + "/form", form("a", "1", "b", "x y")));
		// Status 404 gives null even though the server still sends a body.
		assertNull(connection.SendData(url + "/missing", form("a", "1")));
	}

	@Test
	public void convertStreamToStringWithCharset() {
		byte[] latin1 = "é\r\nb".getBytes(StandardCharsets.ISO_8859_1);
		// The text is read line by line: \r\n becomes \n and a \n follows the last line.
		assertEquals("é\nb\n", HTTPConnection.convertStreamToString(new ByteArrayInputStream(latin1), "ISO-8859-1", 8));
		// An unknown charset name gives an empty string rather than an exception.
		assertEquals("", HTTPConnection.convertStreamToString(new ByteArrayInputStream(latin1), "NO-SUCH-CHARSET", 8));
	}

	@Test
	public void signJoinsLastFourNonDeviceValues() {
		// Device[id] is skipped, and the last four other values are taken from the end (e, d, c,
		// b) and joined as "5432", which is then signed with the key shown.
		List<NameValuePair> pairs = form("a", "1", "b", "2", "c", "3", "Device[id]", "x", "d", "4", "e", "5");
		assertEquals(JSONParser.createSignHMAC_SHA256("5432", "HMAC_KEY_PLACEHOLDER"), JSONParser.createSign(pairs));
		// RFC 4231, test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				JSONParser.hmacDigest("what do ya want for nothing?", "Jefe", JSONParser.TYPE_HMAC_SHA256));
	}

	@Test
	public void makeHttpRequestSendsSignedForm() {
		// The sign covers the form without Sign, and makeHttpRequest appends it as the last field.
		String sign = JSONParser.createSign(form("a", "1", "b", "2"));
		assertEquals("POST null a=1&b=2&Sign=" + sign,
				new JSONParser().makeHttpRequest(url + "/echo", "POST", form("a", "1", "b", "2")));
		// GET puts every field in the query and sends an empty body, hence the trailing space.
		assertEquals("GET a=1&b=2&Sign=" + sign + " ",
				new JSONParser().makeHttpRequest(url + "/echo", "GET", form("a", "1", "b", "2")));
	}
}
