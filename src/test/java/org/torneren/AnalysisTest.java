package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sentence analysis through the running application, against the stand-in analysis server. */
public class AnalysisTest {
	private static final File TAGGING = new File("target/tagging/torneren");

	@BeforeClass
	public static void setUp() throws Exception {
		WebAppServer.start();
		WebAppServer.startAnalysisServer();
	}

	private static String analyse(String servlet, String sentence, int n, String display, String format, String more) throws Exception {
		return WebAppServer.get(String.format("%s?command=resend&slp1Sentence=%s&sentenceNumber=%d&linkNumber=0&displayEncoding=%s&inflectionFormat=%s&inputEncoding=SL&OS=MacOS%s",
				servlet, sentence, n, display, format, more)).body;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void resendReturnsTheAnalysisAndSavesItsPages() throws Exception {
		TAGGING.mkdirs();
		File xml = new File(TAGGING, "sentence31.xml");
		Files.write(xml.toPath(), "<tagging/>".getBytes("UTF-8"));
		String page = analyse("SaveTagging", "rAmaH+gacCati", 31, "deva", "SL", "");
		assertTrue(page.contains("<td class=\"pada\">1 रामः</td><td class=\"stem\"><a target='dict' class='Black' href='http://localhost/cgi-bin/SKT/sktindex?q=rAma'>राम</a></td>"));
		assertTrue(page.contains("<span> m1s</span>"));
		assertTrue(page.contains("<span> pr3s</span>"));
		assertEquals(page, read(new File(TAGGING, "sentence31.html")));
		assertTrue(read(new File(TAGGING, "huet31.html")).contains("<span class=\"deva16\">"));
		assertTrue(new File("src/main/webapp/html/huet31.html").exists());
		assertFalse(xml.exists());
		assertTrue(analyse("SaveTagging", "rAmaH", 32, "deva", "SL", "&cpts=0,1").contains("cpts=0,1"));
	}

	@Test
	public void experimentShowsTheFormThenTheAnalysis() throws Exception {
		assertTrue(WebAppServer.get("Experiment").body.contains("name=\"slp1Sentence\""));
		assertTrue(analyse("Experiment", "rAmaH+gacCati", 33, "deva", "SL", "").contains("<span> pr3s</span>"));
	}

	@Test
	public void sktgraphReturnsTheServersSummaryPage() throws Exception {
		String page = WebAppServer.get("SaveTagging?command=sktgraph").body;
		assertTrue(page.contains("Summary of Solutions"));
		assertTrue(page.contains("<tr><td>tam</td><td>ta</td>"));
	}

	@Test
	public void serverDownGivesTheErrorPage() throws Exception {
		WebAppServer.stopAnalysisServer();
		try {
			String page = analyse("SaveTagging", "rAmaH", 34, "deva", "SL", "");
			assertTrue(page.contains("<h1>Error in sentence 34</h1>"));
			assertTrue(page.contains("Connection refused"));
		} finally {
			WebAppServer.startAnalysisServer();
		}
	}

	@Test
	public void sentenceThatFixupLeavesEmptyIsRefused() throws Exception {
		String page = analyse("SaveTagging", "123", 35, "deva", "SL", "");
		assertTrue(page.startsWith("<html><head><title>Error</title>"));
		assertFalse(new File(TAGGING, "sentence35.html").exists());
	}

	@Test
	public void solutionsAreMergedUpToNumSolutions() throws Exception {
		String page = analyse("SaveTagging", "rAmaH", 36, "deva", "SH", "");
		assertTrue(page.contains(">राम</a>"));
		assertTrue(page.contains(">रामस्</a>"));
		assertTrue(page.contains("numSolutions = 200"));
		// the rows of the last pada make a group of duplicates as well
		assertTrue(page.contains("var dups = [\n\t['tr1','tr2']\n];"));
		page = analyse("SaveTagging", "rAmaH", 36, "deva", "SH", "&numSolutions=1");
		assertTrue(page.contains(">राम</a>"));
		assertFalse(page.contains(">रामस्</a>"));
	}

	@Test
	public void aVerbShowsItsRoot() throws Exception {
		String page = analyse("SaveTagging", "gacCati", 37, "slp1", "SH", "");
		assertTrue(page.contains("<td class=\"lexid\"> 1 </td><td class=\"root\"><a target=\"dict\" href=\"/cgi-bin/SKT/sktindex?q=gacC\">gacC</a></td>"));
	}

	@Test
	public void inflectionFormatsNameTheTagsTheirWay() throws Exception {
		assertTrue(analyse("SaveTagging", "rAmaH", 38, "deva", "SL", "").contains("<span> m1s</span>"));
		assertTrue(analyse("SaveTagging", "rAmaH", 38, "deva", "SH", "").contains("<span> m. sg. nom.</span>"));
		assertTrue(analyse("SaveTagging", "rAmaH", 38, "deva", "UH", "").contains("<span> पुंलिङ्ग प्रथमा एकवचन</span>"));
		assertTrue(analyse("SaveTagging", "rAmaH", 38, "roman", "UH", "").contains("<span> puṃliṅga prathamā ekavacana</span>"));
	}

	@Test
	public void displayEncodingsWriteThePadas() throws Exception {
		assertTrue(analyse("SaveTagging", "rAmaH", 39, "deva", "SL", "").contains("<td class=\"pada\">1 रामः</td>"));
		assertTrue(analyse("SaveTagging", "rAmaH", 39, "slp1", "SL", "").contains("<td class=\"pada\">1 rAmaH</td>"));
		assertTrue(analyse("SaveTagging", "rAmaH", 39, "roman", "SL", "").contains("<td class=\"pada\">1 r&#257;ma&#7717;</td>"));
	}

	@Test
	public void concurrentAnalysesKeepTheirOwnDisplayEncoding() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> deva = new ArrayList<Future<String>>(), slp1 = new ArrayList<Future<String>>();
		for (int i = 0; i < 10; i++) {
			deva.add(pool.submit(() -> analyse("SaveTagging", "rAmaH", 40, "deva", "SL", "")));
			slp1.add(pool.submit(() -> analyse("Experiment", "rAmaH", 41, "slp1", "SL", "")));
		}
		for (int i = 0; i < 10; i++) {
			assertTrue(deva.get(i).get().contains("<td class=\"pada\">1 रामः</td>"));
			assertTrue(slp1.get(i).get().contains("<td class=\"pada\">1 rAmaH</td>"));
		}
		pool.shutdown();
	}
}
