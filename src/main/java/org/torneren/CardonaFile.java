/*
 * Converts a line-oriented text file into a simple <lines> XML file. Each line is matched against
 * the versePattern of a text description node, and matched fields become child elements. Fields
 * flagged for transcoding pass through a "*:sat->slp1" TransformMap, which the constructor builds
 * once. removeRedundantCharacters separately collapses runs of three marker characters.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.torneren.admin.VerseInfoEx;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Node;

public class CardonaFile
{
	private	Hashtable<String,FSM[]> fsmh;
	
	private
	ResourceInputStream ris;
	
	private
	TransformMap tm;

	public CardonaFile(Hashtable<String, FSM[]> fsmh, ResourceInputStream ris) throws Exception
	{
		this.fsmh = fsmh;
		this.ris = ris;
		this.tm = new TransformMap("*:sat->slp1", ris, fsmh);
	}
	
	/**
	 * The input path is indir/fileName.encoding and the output path is outdir/fileName.xml, with
	 * both names read from textnode. A line that fails to match, or that throws, is written back
	 * as a <line matched='f'> holding its raw text, and conversion continues with the next line.
	 */
	public void convertToXml(String indir, String outdir, Node textnode) throws Exception
	{			
		String line = null;
		Node versePattern = XML.getRelativeNode(textnode, "versePattern");
		String filename = XML.getRelativeNode(textnode, "fileName").getTextContent().trim();
		String encoding = XML.getRelativeNode(textnode, "originalEncoding/encoding").getTextContent().trim();
		String infile = String.format("%s/%s.%s", indir, filename, encoding);
		String xmlfile = String.format("%s/%s.xml", outdir, filename);
		
		BufferedWriter bw = null;
		BufferedReader br = null;
		// sat files are read with RawDecoder and written with RawEncoder; any other encoding uses
		// the plain openReader and openWriter.
		if (encoding.toLowerCase().equals("sat")) {
			br = IOAssistance.openReader(infile, new RawDecoder(Charset.forName("UTF-8"), 1f, 1f));
			bw = IOAssistance.openWriter(xmlfile, new RawEncoder());
		} else {
			br = IOAssistance.openReader(infile);
			bw = IOAssistance.openWriter(xmlfile);
		}
		bw.write("<lines>\n");
		while ((line = br.readLine()) != null) {
			try {
				VerseInfoEx vi = new VerseInfoEx(line, versePattern);
				if (vi.isError) {
					bw.write(String.format("\t<line matched='f'>%s</line>\n", escapeXml(line)));
				} else {
					bw.write("\t<line>\n");
					int numtags = vi.names.length;
					for (int i=0; i<numtags; i++) {
						String value = vi.values[i];
						// Only fields flagged in transcode are converted; the others are written
						// exactly as read.
						if (vi.transcode[i]) {
							value = WebServices.transformString(value, tm);
						}
						bw.write(String.format("\t\t<%s>%s</%s>\n", vi.names[i], escapeXml(value), vi.names[i]));
					}
					bw.write("\t</line>\n");
				}						
			} catch(Exception ex) {
				System.out.println(ex.getMessage());
				bw.write(String.format("\t<line matched='f'>%s</line>\n", escapeXml(line)));
			}
		}
		
		bw.write("</lines>");
		
		br.close();
		bw.close();
	}
	
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A marker inside the line is dropped while the next character is the same marker, so a run of
	 * three before "x" keeps one marker. A run at the end of the line vanishes entirely: two
	 * trailing markers give nothing. Null is returned as null.
	 */
	public String removeRedundantCharacters(String line)
	{
		if (line == null) {
			return line;
		}
		
		char satlongudatta = 0xDA;
		char satlongsvarita = 0xD9;
		char satmacron = 0xCF;
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<line.length(); ++i) {
			char current = line.charAt(i);
			
			if (!skip(line, i, current, satlongudatta) &&
				!skip(line, i, current, satlongsvarita) &&
				!skip(line, i, current, satmacron)) {
				sb.append(current);	
			}
		}		
		
		return sb.toString();
	}
	
	/**
	 * At the last index every occurrence of ch is skipped; elsewhere it is skipped only when
	 * another ch follows.
	 */
	private boolean skip(String s, int i, char current, char ch){
		if (i == s.length() - 1) {
			return current == ch;
		} else {
			return current == ch && s.charAt(i+1) == ch;
		}
	}
}
