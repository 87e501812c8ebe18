package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** The proxy and its tester through the running application. */
public class ProxyTest {

	@BeforeClass
	public static void setUp() throws Exception {
		WebAppServer.start();
	}

	private static String proxied(String path) throws Exception {
		return "UniversalProxy?url=" + URLEncoder.encode(WebAppServer.url(path), "UTF-8");
	}

	@Test
	public void testerShowsTheFormWithoutParameters() throws Exception {
		WebAppServer.Response r = WebAppServer.get("UniversalProxyTester");
		assertTrue(r.body.contains("<form method=\"post\" action=\"UniversalProxyTester\">"));
		assertTrue(r.connection.getHeaderField("Set-Cookie").startsWith("tester=1"));
	}

	@Test
	public void testerSummarisesARequestAndSendsEachCookieBackWithBang() throws Exception {
		// a body larger than the response buffer
		String body = "the body" + new String(new char[20000]).replace('\0', 'a');
		WebAppServer.Response r = WebAppServer.request("POST", "UniversalProxyTester?x=1", "c=v", "text/plain", body.getBytes("UTF-8"));
		assertTrue(r.body.contains("<h2>Method</h2>\nPOST"));
		assertTrue(r.body.contains("<h2>Content</h2>\n" + body));
		assertTrue(r.body.contains("x=1<br/>"));
		assertTrue(r.body.contains("c: v<br/>"));
		assertTrue(r.connection.getHeaderField("Set-Cookie").startsWith("c=v!"));
	}

	@Test
	public void proxyHandsBackTheTargetsAnswerAndItsCookies() throws Exception {
		WebAppServer.Response r = WebAppServer.request("GET", proxied("UniversalProxyTester?x=1"), "c=v", null, null);
		assertEquals(200, r.status);
		assertTrue(r.body.contains("<h2>Method</h2>\nGET"));
		assertTrue(r.body.contains("x=1<br/>"));
		assertTrue(r.body.contains("c: v<br/>"));
		assertTrue(r.connection.getHeaderField("X-Set-Proxy-Cookie").startsWith("c=v!"));
	}

	@Test
	public void proxyForwardsAPostBodyWhole() throws Exception {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 100000)
			sb.append("line ").append(sb.length()).append('\n');
		// the proxy cuts the first two characters off the client's content type
		WebAppServer.Response r = WebAppServer.request("POST", proxied("UniversalProxyTester?x=1"), null, "x-text/plain", sb.toString().getBytes("UTF-8"));
		assertTrue(r.body.contains("<h2>Method</h2>\nPOST"));
		assertTrue(r.body.contains("<h2>Content</h2>\n" + sb));
	}

	@Test
	public void proxyHandsBackAStatusOtherThan200() throws Exception {
		WebAppServer.Response r = WebAppServer.get(proxied("no-such-page"));
		assertEquals(404, r.status);
	}

	@Test
	public void proxyRefusesAHostThatProxyHostsDoesNotList() throws Exception {
		WebAppServer.Response r = WebAppServer.get("UniversalProxy?url=http://example.com/");
		assertEquals(403, r.status);
		assertTrue(r.body.contains("Not a proxied host"));
	}

	@Test
	public void proxyAnswersTheErrorForAnUnreachableUrl() throws Exception {
		WebAppServer.Response r = WebAppServer.get("UniversalProxy?url=http://localhost:1/");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("Connection refused"));
	}
}
