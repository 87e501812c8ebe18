package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file filter's jobs through the running application. */
public class FileFilterTest {

	@BeforeClass
	public static void setUp() throws Exception {
		WebAppServer.start();
		new File("target/upload").mkdirs();
		Files.write(new File("target/upload/result.txt").toPath(), "transcoded".getBytes("UTF-8"));
		Files.write(new File("target/secret.txt").toPath(), "secret".getBytes("UTF-8"));
		new File("target/apache/docs").mkdirs();
		Files.write(new File("target/apache/docs/a.pdf").toPath(), "%PDF-1.4 a".getBytes("UTF-8"));
	}

	@Test
	public void downloadServesTheCookiesFileFromUploadDirectory() throws Exception {
		WebAppServer.Response r = WebAppServer.request("GET", "download", "transcodedFile=result.txt", null, null);
		assertEquals("transcoded", r.body);
		assertTrue(r.connection.getContentType().startsWith("text/plain"));
	}

	@Test
	public void downloadRefusesANameOutsideUploadDirectoryAndNeedsTheCookie() throws Exception {
		assertEquals("", WebAppServer.request("GET", "download", "transcodedFile=../secret.txt", null, null).body);
		assertEquals("", WebAppServer.get("download").body);
	}

	@Test
	public void preferencesUrlServesThePopupPage() throws Exception {
		WebAppServer.Response r = WebAppServer.get("x/preferences_htm");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("Preferences"));
	}

	@Test
	public void dashUrlServesFromApacheDirectoryAndAMissingFilePassesOn() throws Exception {
		WebAppServer.Response r = WebAppServer.get("-docs/a.pdf");
		assertEquals("%PDF-1.4 a", r.body);
		assertEquals("application/pdf", r.connection.getContentType());
		assertEquals(404, WebAppServer.get("-docs/missing.pdf").status);
	}

	@Test
	public void otherUrlsPassThroughToTheApplication() throws Exception {
		assertTrue(WebAppServer.get("SaveTagging").body.contains("<h1>Sentences</h1>"));
		assertTrue(WebAppServer.get("popup/preferences.htm").body.contains("Preferences"));
	}
}
