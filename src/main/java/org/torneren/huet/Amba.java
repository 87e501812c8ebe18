/*
 * Supplies the analysis of one sentence as a list of AmbaPada, either by posting the sentence to a
 * CGI endpoint or by reading a numbered XML file; AmbaParser parses both, and
 * config.amba.useServer chooses which route runs. tagWordsWithAmbaResults then flags the
 * PadaStemRoot entries whose pada+stem key occurs in those results.
 */
package org.torneren.huet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Amba {
	public static ArrayList<AmbaPada> getAmbaSolution(Configuration config,int sentenceNumber,String sentence) throws Exception {
		if (config.amba.useServer) {
			String xml = getAmbaInternet(config,sentence);
			AmbaParser ap = new AmbaParser(xml,config);
			return ap.getSentenceSolutions();
		}
		// On the file route the sentence text is unused, and the result is null when no file
		// exists for that number.
		return getAmbaFile(config, sentenceNumber);
	}

	public static ArrayList<AmbaPada> getAmbaFile(Configuration config,int sentenceNumber) throws Exception {
		// Open the XML file
		String filename = String.format(config.amba.template, sentenceNumber);
		// Example: template "s%d.xml", directory "xml" and sentence 7 give "xml/s7.xml".
		filename = String.format("%s/%s", config.amba.XMLdirectory, filename);
		if (new File(filename).exists()) {
			AmbaParser ap = new AmbaParser(new File(filename),config);
			return ap.getSentenceSolutions();
		}
		return null;
	}

	public static String  getAmbaInternet(Configuration config, String text) throws Exception  {
	    // The stored parameter string holds "@@@" where a text-type param was configured, and that
	    // marker is replaced by the UTF-8 URL-encoded sentence.
	    String data = config.amba.parameters.toString().replace("@@@", URLEncoder.encode(text, "UTF-8"));
	    // Send data
	    URL url = new URL (config.getURLcgi(Constants.OS));
	    URLConnection conn = url.openConnection();
	    conn.setDoOutput(true);
	    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	    wr.write(data);
	    wr.flush();

	    // Get the response
	    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    while ((line = rd.readLine()) != null) {
	        sb.append(line);
	    }
	    wr.close();
	    rd.close();
	    return sb.toString();
	}

	public static void tagWordsWithAmbaResults(ArrayList<AmbaPada> ambaPadas,ArrayList<PadaStemRoot> mergedWordStems) {
		for (AmbaPada pada : ambaPadas) {
			for (AmbaStem stem : pada.stems) {
				// Example: pada "ab" with stem "a" gives key "ab+a". Every word with that shortkey
				// is flagged, and flags are only ever set here, never cleared.
				String shortkey = String.format("%s+%s",pada.pada,stem.stem);
				for (PadaStemRoot ps : mergedWordStems) {
					if (ps.shortkey==null)
						ps.getKey();
					if (ps.shortkey.equals(shortkey)) 
						ps.ambaMatched = true;
				}
			}
		}
	}

	public static void displayAmba(ArrayList<AmbaPada> padas) {
		for (AmbaPada pada : padas) {
			System.out.println(pada);
		}
	}
}
