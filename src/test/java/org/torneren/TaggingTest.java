package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tagging store's commands through the running application, on the two sentences 1 and 2. */
public class TaggingTest {
	private static final File TAGGING = new File("target/tagging/torneren");
	private static final File HTML = new File("src/main/webapp/html");

	@BeforeClass
	public static void setUp() throws Exception {
		WebAppServer.start();
	}

	@Before
	public void clearTaggingFolder() throws Exception {
		TAGGING.mkdirs();
		for (String name : new String[] { "indexSupp.txt", "sentence1.html", "sentence1.xml", "sentence2.xml", "huet1.html" })
			new File(TAGGING, name).delete();
		write(new File(TAGGING, "sentence2.html"), "<html>tagged copy of 2</html>");
		write(new File(TAGGING, "huet2.html"), "<p>huet 2</p>");
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static String save(String sentenceNumber, String status, String linkNumber) throws Exception {
		String form = String.format("result=%%3Ctagging%%2F%%3E&sentenceNumber=%s&status=%s&linkNumber=%s", sentenceNumber, status, linkNumber);
		return WebAppServer.request("POST", "SaveTagging", null, "application/x-www-form-urlencoded", form.getBytes("UTF-8")).body;
	}

	@Test
	public void withoutCommandTheIndexPageIsReturned() throws Exception {
		assertEquals(read(new File(HTML, "index.html")), WebAppServer.get("SaveTagging").body);
	}

	@Test
	public void loadSolutionTakesTheTaggingFolderFirstThenHtml() throws Exception {
		assertEquals(read(new File(HTML, "sentence1.html")), WebAppServer.get("SaveTagging?command=loadSolution&sentenceNumber=1").body);
		assertEquals("<html>tagged copy of 2</html>", WebAppServer.get("SaveTagging?command=loadSolution&sentenceNumber=2").body);
		assertEquals("<p>huet 2</p>\n", read(new File(HTML, "huet2.html")));
	}

	@Test
	public void loadSolutionSeedsTheStatusFileButNeverOverAnExistingOne() throws Exception {
		WebAppServer.get("SaveTagging?command=loadSolution&sentenceNumber=1");
		assertEquals(read(new File(HTML, "indexSupp.txt")), read(new File(TAGGING, "indexSupp.txt")));
		write(new File(TAGGING, "indexSupp.txt"), "pdue");
		WebAppServer.get("SaveTagging?command=loadSolution&sentenceNumber=1");
		assertEquals("pdue", WebAppServer.get("SaveTagging?command=getIndexSupp").body);
	}

	@Test
	public void savingWritesTheTaggingAndSetsTheStatusLetter() throws Exception {
		assertEquals("", WebAppServer.get("SaveTagging?command=getTagging&sentenceNumber=1").body);
		String answer = save("1", "done", "0");
		assertTrue(answer.startsWith("OK. Saved in "));
		assertTrue(answer.endsWith("sentence1.xml"));
		assertEquals("<tagging/>", WebAppServer.get("SaveTagging?command=getTagging&sentenceNumber=1").body);
		assertEquals("duue", WebAppServer.get("SaveTagging?command=getIndexSupp").body);
		save("2", "inprogress", "1");
		save("2", "checked", "2");
		assertEquals("dp?e", read(new File(TAGGING, "indexSupp.txt")));
	}

	@Test
	public void aSentenceNumberThatLeavesTheFolderIsRefused() throws Exception {
		// "sentence" + "/../../x" + ".xml" resolves to the folder above the tagging folder
		assertTrue(WebAppServer.get("SaveTagging?command=loadSolution&sentenceNumber=/../../x").body.startsWith("Invalid file name"));
		assertTrue(save("/../../x", "done", "0").startsWith("Invalid file name"));
		assertFalse(new File(TAGGING.getParentFile(), "x.xml").exists());
		assertTrue(save("../x", "done", "0").contains("No such file"));
	}

	@Test
	public void aLinkNumberPastTheEndAnswersItsMessageAndKeepsTheTagging() throws Exception {
		String answer = save("1", "done", "99");
		assertFalse(answer.startsWith("OK"));
		assertTrue(answer.contains("99"));
		assertEquals("<tagging/>", read(new File(TAGGING, "sentence1.xml")));
		assertEquals("uuue", read(new File(TAGGING, "indexSupp.txt")));
	}

	@Test
	public void theRootContextKeepsItsTaggingsInTheTaggingFolderItself() throws Exception {
		write(new File(TAGGING.getParentFile(), "sentence1.xml"), "<root/>");
		assertEquals("<root/>", WebAppServer.get("/SaveTagging?command=getTagging&sentenceNumber=1").body);
	}
}
