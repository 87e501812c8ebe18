package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.junit.Test;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

/** The transcode job through the running application, then the rules of the transcoders. */
public class TranscoderTest {

	private static String transcode(String text, String source, String target, FSM.OptionsUnknown unknown, FSM.OptionsFlagged flagged) throws Exception {
		TransformMap tm = new TransformMap(String.format("*:%s->%s", source, target),
				new ResourceInputStreamImpPath("src/main/webapp/transcoders"), new Hashtable<String,FSM[]>());
		if (unknown != null)
			tm.setOptionUnknown(unknown);
		if (flagged != null)
			tm.setOptionFlagged(flagged);
		return WebServices.transformString(null, text, tm);
	}

	private static String transcode(String text, String source, String target) throws Exception {
		return transcode(text, source, target, null, null);
	}

	private static String transcodeJob(String source, String target, String text) throws Exception {
		return WebAppServer.get(String.format("SaveTagging?command=transcode&source=%s&target=%s&text=%s",
				source, target, URLEncoder.encode(text, "UTF-8"))).body;
	}

	@Test
	public void transcodeCommandAnswersInTheTargetEncoding() throws Exception {
		WebAppServer.start();
		assertEquals("रामः गच्छति", transcodeJob("slp1", "deva", "rAmaH gacCati"));
		assertEquals("rāmaḥ gacchati", transcodeJob("deva", "roman", "रामः गच्छति"));
		assertEquals("रामः 5", transcodeJob("slp1", "deva", "rAmaH 5"));
	}

	@Test
	public void contextProbesChooseVowelSignViramaAndInherentVowel() throws Exception {
		assertEquals("का", transcode("kA", "slp1", "deva"));
		assertEquals("शक्त", transcode("Sakta", "slp1", "deva"));
		assertEquals("वाक्", transcode("vAk", "slp1", "deva"));
		assertEquals("अग्नि इति", transcode("agni iti", "slp1", "deva"));
		assertEquals("vAk Sakta", transcode("वाक् शक्त", "deva", "slp1"));
	}

	@Test
	public void longestEdgeWins() throws Exception {
		assertEquals("KaqgaH Evam", transcode("khaḍgaḥ aivam", "roman", "slp1"));
		assertEquals("||", transcode("॥", "deva", "slp1"));
	}

	@Test
	public void chainOfTwoFilesRunsThroughSlp1() throws Exception {
		assertEquals("रामः", transcode("rāmaḥ", "roman", "deva"));
	}

	@Test
	public void unknownCharactersAreFlaggedUnlessAsIs() throws Exception {
		assertEquals("क्«5»", transcode("k5", "slp1", "deva"));
		assertEquals("क्5", transcode("k5", "slp1", "deva", FSM.OptionsUnknown.ASIS, null));
		// flagged by the first stage of the chain, copied as it is by the second
		assertEquals("«5»राम", transcode("5rāma", "roman", "deva"));
	}

	@Test
	public void flaggedTextIsCopiedWithOrWithoutDelimiters() throws Exception {
		assertEquals("«k»अ", transcode("«k»a", "slp1", "deva"));
		assertEquals("kअ", transcode("«k»a", "slp1", "deva", null, FSM.OptionsFlagged.ASIS_NO_DELIMS));
	}

	@Test
	public void regexFormTranscodesOnlyTheSelectedParts() throws Exception {
		TransformMap tm = new TransformMap("*:slp1->deva", new ResourceInputStreamImpPath("src/main/webapp/transcoders"), new Hashtable<String,FSM[]>());
		assertEquals("<b>राम</b> sItA", WebServices.transformString(null, "<b>rAma</b> sItA", tm, "(?<=<b>)[^<]*"));
	}

	@Test
	public void mappedEntriesWithAPercentEdgeShareTheKeyDot() throws Exception {
		String xml = "<fsm><entry id='1' edge='a' target='x' class='V'/><entry id='2' edge='b' target='z' class='C'/>"
				+ "<entry id='3' edge='%V.x' map='C.z' target='y' class='W'/><entry id='4' edge='%V.x' map='C.z' target='y' class='W'/></fsm>";
		assertEquals("x", new FSM(new ByteArrayInputStream(xml.getBytes("UTF-8"))).transform("a", null, null));
	}

	@Test
	public void missingTranscoderFileIsAnError() throws Exception {
		try {
			transcode("rAma", "slp1", "klingon");
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("slp1->klingon"));
		}
	}
}
