/*
 * Stand-in for the outside Sanskrit analysis server, so that the application runs on this machine:
 * it is not that server and only answers the two pages that the application reads.
 *   /cgi-bin/SKT/sktreader?text=w1+w2...  the analysis of a sentence in SLP1, in the form that
 *                                         ScreenScraper reads: a solution line, then for each word
 *                                         a pada line and a stem line with its { tags } and stem.
 *   /cgi-bin/SKT/sktgraph?text=...        a summary page of the same analysis.
 * Each word is analysed by a small table of endings: -aH (an a-stem and an as-stem, so two
 * solutions), -am, -ati (a verb with its root) and an indeclinable otherwise. Padas and stems are
 * written in IAST as decimal entities, so every page is plain ASCII. A sentence with a character
 * outside SLP1 gets the "Illegal transliteration" page.
 * Run: java stubs/AnalysisServer.java [port]   (port 80 by default)
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnalysisServer {
	private static final String SLP1 = "aAiIuUfFxXeEoOkKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzshMH'";
	private static final String[] IAST = { "a", "ā", "i", "ī", "u", "ū", "ṛ", "ṝ", "ḷ", "ḹ", "e", "ai", "o", "au",
		"k", "kh", "g", "gh", "ṅ", "c", "ch", "j", "jh", "ñ", "ṭ", "ṭh", "ḍ", "ḍh", "ṇ", "t", "th", "d", "dh", "n",
		"p", "ph", "b", "bh", "m", "y", "r", "l", "v", "ś", "ṣ", "s", "h", "ṃ", "ḥ", "'" };
	private static final String DEVA_VOWELS = "अआइईउऊऋॠऌॡएऐओऔ";
	private static final String DEVA_SIGNS = " ािीुूृॄॢॣेैोौ";
	private static final String DEVA_CONSONANTS = "कखगघङचछजझञटठडढणतथदधनपफबभमयरलवशषसह";
	private static final String DEVA_OTHER = "ंःऽ";

	/** One analysis of a word: its stem, tags, the colour of its table, and its root or null. */
	static class Analysis {
		String stem, tags, color, root;
		Analysis(String stem, String tags, String color, String root) {
			this.stem = stem; this.tags = tags; this.color = color; this.root = root;
		}
	}

	static ArrayList<Analysis> analyse(String word) {
		ArrayList<Analysis> list = new ArrayList<Analysis>();
		if (word.endsWith("aH") && word.length() > 2) {
			String base = word.substring(0, word.length()-1);
			list.add(new Analysis(base, "m. sg. nom.", "Sky_back", null));
			list.add(new Analysis(base + "s", "n. sg. nom.", "Lavender_back", null));
		} else if (word.endsWith("am") && word.length() > 2) {
			list.add(new Analysis(word.substring(0, word.length()-1), "m. sg. acc. | n. sg. acc. | n. sg. nom.", "Sky_back", null));
		} else if (word.endsWith("ati") && word.length() > 3) {
			String base = word.substring(0, word.length()-3);
			list.add(new Analysis(base, "pr. ac. sg. 3", "Carmin_back", base));
		} else {
			list.add(new Analysis(word, "ind.", "Mauve_back", null));
		}
		return list;
	}

	static String entities(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray())
			sb.append(ch < 128 ? String.valueOf(ch) : "&#" + (int)ch + ";");
		return sb.toString();
	}

	/** SLP1 to IAST, as decimal entities. */
	static String roman(String slp1) {
		StringBuilder sb = new StringBuilder();
		for (char ch : slp1.toCharArray()) {
			int i = SLP1.indexOf(ch);
			sb.append(i == -1 ? String.valueOf(ch) : IAST[i]);
		}
		return entities(sb.toString());
	}

	/** SLP1 to Devanagari, as decimal entities: vowel signs after consonants, virama elsewhere. */
	static String deva(String slp1) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < slp1.length(); i++) {
			int k = SLP1.indexOf(slp1.charAt(i));
			boolean afterConsonant = i > 0 && SLP1.indexOf(slp1.charAt(i-1)) >= 14 && SLP1.indexOf(slp1.charAt(i-1)) < 47;
			if (k == -1)
				sb.append(slp1.charAt(i));
			else if (k < 14)
				sb.append(afterConsonant ? DEVA_SIGNS.substring(k, k+1).trim() : DEVA_VOWELS.substring(k, k+1));
			else if (k < 47) {
				sb.append(DEVA_CONSONANTS.charAt(k-14));
				int next = i+1 < slp1.length() ? SLP1.indexOf(slp1.charAt(i+1)) : -1;
				if (next == -1 || next >= 14)
					sb.append('्');
			} else
				sb.append(DEVA_OTHER.charAt(k-47));
		}
		return entities(sb.toString());
	}

	static String link(String slp1) {
		return String.format("<a href=\"/cgi-bin/SKT/sktindex?q=%s\"><i>%s</i></a>", slp1, roman(slp1));
	}

	static String reader(String text, String query) {
		String[] words = text.trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>Sanskrit analysis</title></head><body>\n");
		sb.append("<h1>The Sanskrit Reader Companion</h1>\n");
		for (char ch : text.toCharArray()) {
			if (ch != ' ' && SLP1.indexOf(ch) == -1)
				return sb.append(String.format("<p>Illegal transliteration: %s</p>\n</body></html>\n", entities(text))).toString();
		}
		sb.append(String.format("<span class=\"red16\">%s</span>\n", roman(text)));
		sb.append(String.format("<span class=\"deva16\">%s</span>\n", deva(text)));
		sb.append(String.format("<a href=\"/cgi-bin/SKT/sktgraph?%s\">Summary of Solutions</a>\n", query));
		int numSolutions = 1;
		for (String word : words)
			numSolutions = Math.max(numSolutions, analyse(word).size());
		for (int n = 0; n < numSolutions; n++) {
			sb.append(String.format("<span class=\"blue\">Solution %d : <a href=\"/cgi-bin/SKT/sktparser?%s&amp;n=%d\">parse</a></span>\n", n+1, query, n+1));
			for (int w = 0; w < words.length; w++) {
				ArrayList<Analysis> list = analyse(words[w]);
				Analysis a = list.get(Math.min(n, list.size()-1));
				sb.append(String.format("[ <span class=\"blue\" title=\"%d\"><b>%s</b></span>]<table class=\"%s\">\n", w, roman(words[w]), a.color));
				String root = a.root == null ? "" : String.format("{ 1 }[%s]", link(a.root));
				sb.append(String.format("<tr><th>{ %s }[%s]%s</th></tr></table> &lang;%s&rang;\n", a.tags, link(a.stem), root, roman(words[w])));
			}
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	static String graph(String text) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<html><head><title>Summary of Solutions</title></head><body>\n<h1>Summary of Solutions</h1>\n<p>%s</p>\n<table>\n", roman(text)));
		for (String word : text.trim().split("\\s+")) {
			for (Analysis a : analyse(word))
				sb.append(String.format("<tr><td>%s</td><td>%s</td><td>{ %s }</td></tr>\n", roman(word), roman(a.stem), a.tags));
		}
		sb.append("</table></body></html>\n");
		return sb.toString();
	}

	static String parameter(String query, String name) throws Exception {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length()+1), "UTF-8");
			}
		}
		return "";
	}

	static void answer(HttpExchange exchange, String page) throws java.io.IOException {
		byte[] b = page.getBytes("US-ASCII");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=US-ASCII");
		exchange.sendResponseHeaders(200, b.length);
		OutputStream os = exchange.getResponseBody();
		os.write(b);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cgi-bin/SKT/sktreader", exchange -> {
			try {
				String query = exchange.getRequestURI().getRawQuery();
				answer(exchange, reader(parameter(query, "text"), query));
			} catch (Exception ex) {
				exchange.sendResponseHeaders(500, -1);
			}
		});
		server.createContext("/cgi-bin/SKT/sktgraph", exchange -> {
			try {
				answer(exchange, graph(parameter(exchange.getRequestURI().getRawQuery(), "text")));
			} catch (Exception ex) {
				exchange.sendResponseHeaders(500, -1);
			}
		});
		server.start();
		System.out.format("Analysis server stand-in on port %d\n", port);
	}
}
