/*
 * Serves a sentence-tagging tool over HTTP: GET requests pick an action from the "command"
 * parameter, and POST requests store a submitted tagging. Sentence analyses come from
 * ScreenScraper and are cached as sentenceN.html and huetN.html in a per-context tagging
 * directory, while taggings are kept there as sentenceN.xml. A progress string in indexSupp.txt
 * holds one status character per link number; it is seeded from the html directory the first time
 * it is needed and updated on each POST. Reads in loadSolution, getTagging and loadHuet, and the
 * POST write, go through pathInDirectory, which rejects names that lead outside the directory.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.huet.Configuration;
import org.torneren.huet.Constants;
import org.torneren.huet.PadaStemRoot;
import org.torneren.huet.ScreenScraper;
import org.torneren.huet.Utils;
import org.torneren.servlet.TorneRenServlet;

/**
 * One servlet instance serves every request; per-request values live in locals, except the static
 * Utils, PadaStemRoot and Constants fields set during transcoding and analysis.
 */
public class SaveTagging extends TorneRenServlet {

    /**
     * With no command it returns html/index.html; a command matching none of the branches below
     * writes nothing to the response.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String command = request.getParameter("command");
        if (command == null) {
            try {

                String htmlDirectory = getServletContext().getRealPath("html");
                String index = IOAssistance.readEntireFile(String.format("%s/index.html", htmlDirectory));
                sendHTML(response, index);
            } catch (Exception ex) {
                sendMessage(response, ex.getMessage());
            }
        } else if (command.equals("transcode")) {
            String source = request.getParameter("source");
            String target = request.getParameter("target");
            String text = request.getParameter("text");
            Utils.transcoderDirectory = getServletContext().getRealPath("transcoders");
            // The conversion uses the transcoder directory assigned on the line above, which is a
            // static value shared by all requests.
            String transcode = Utils.convertWithPassThrough(text, source, target);
            sendUTF8(response, transcode);
        } else if (command.equals("loadSolution")) {
            try {
                String htmlDirectory = getServletContext().getRealPath("html");
                String sentenceNumber = request.getParameter("sentenceNumber");
                String td = this.getTaggingDirectory(request);
                // The copy written by resend in the tagging directory wins; for sentenceNumber 12
                // this reads tagging/sentence12.html if present, else html/sentence12.html.
                String fn = pathInDirectory(td, String.format("sentence%s.html", sentenceNumber));
                if (!new File(fn).exists()) {
                    fn = pathInDirectory(htmlDirectory, String.format("sentence%s.html", sentenceNumber));
                }
                String solution = IOAssistance.readEntireFile(fn);
                // Both helpers run before the solution is sent, so an exception from either
                // replaces the solution with the error message.
                loadIndexSupp(request);
                loadHuet(request);
                sendHTML(response, solution);
            } catch (Exception ex) {
                sendMessage(response, ex.getMessage());
            }
        } else if (command.equals("getTagging")) {
            String sentenceNumber = request.getParameter("sentenceNumber");
            // Same directory where html is stored.
            File file = new File(pathInDirectory(this.getTaggingDirectory(request), String.format("sentence%s.xml", sentenceNumber)));
            // The body is the stored XML, an empty string when none exists, or the exception
            // message prefixed with "!" when reading fails, so the client can tell the three cases
            // apart.
            if (file.exists()) {
                try {
                    String xml = IOAssistance.readEntireFile(file.getAbsolutePath());
                    sendMessage(response, xml);
                } catch (Exception ex) {
                    sendMessage(response, String.format("!%s", ex.getMessage()));
                }
            } else {
                sendMessage(response, "");
            }

        } else if (command.equals("resend")) {
            Utils.transcoderDirectory = getServletContext().getRealPath("transcoders");
            String cpts = request.getParameter("cpts");
            String sentence = request.getParameter("slp1Sentence");
            String sentenceNumber = request.getParameter("sentenceNumber");
            String linkNumber = request.getParameter("linkNumber");
            String path = getServletContext().getRealPath("config.xml");

            try {

                String programDirectory = getServletContext().getRealPath(".");
                // Drops the last two characters of the real path of "."; for a path such as
                // /srv/app/. this leaves /srv/app.
                programDirectory = programDirectory.substring(0, programDirectory.length() - 2);
                Utils.templateDirectory = programDirectory;
                Configuration config = new Configuration(path, programDirectory);

                ScreenScraper ss;
                // The analysis keeps this request's values in static fields of PadaStemRoot and
                // Constants, so one analysis runs at a time.
                synchronized (PadaStemRoot.class) {
                    PadaStemRoot.targetEncoding = request.getParameter("displayEncoding");
                    String numSolutionsString = request.getParameter("numSolutions");
                    int numSolutions = 200;
                    // A missing parameter keeps the default of 200, while a blank or non-numeric
                    // value makes parseInt throw and the catch below sends an error page.
                    if (numSolutionsString != null) {
                        numSolutions = Integer.parseInt(numSolutionsString);
                    }
                    // sentenceNumber and linkNumber must parse as integers, otherwise the catch
                    // below answers with an error page.
                    ss = new ScreenScraper(config, sentence, Integer.parseInt(sentenceNumber), numSolutions, "SL", Integer.parseInt(linkNumber));
                    ss.setInflectionFormat(request.getParameter("inflectionFormat"));
                    ss.setDisplayEncoding(PadaStemRoot.targetEncoding);
                    ss.setInputEncoding(request.getParameter("inputEncoding"));
                    // The component string and Constants.OS are set inside the lock, before
                    // doScreenScrape runs.
                    ss.setCpts(cpts);
                    Constants.OS = request.getParameter("OS");
                    ss.doScreenScrape(null);
                }

                // The client receives the HTML first; afterwards the sentence HTML is stored in
                // the tagging directory for loadSolution, and the huet HTML is stored in both the
                // program's html directory and the tagging directory.
                sendHTML(response, ss.getHTML());


                String td = this.getTaggingDirectory(request);
                String fn = String.format("%s/sentence%s.html", td, sentenceNumber);
                BufferedWriter bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHTML());
                bw.close();

                // Intermediate result
                fn = String.format("%s/html/huet%s.html", programDirectory, sentenceNumber);
                bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHuet());
                bw.close();

                fn = String.format("%s/huet%s.html", td, sentenceNumber);
                bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHuet());
                bw.close();

                // xml file may exist locally from an earlier version
                // With a new resend, the tagging becomes void, 
                // so the xml file is deleted.
                File file = new File(String.format("%s/sentence%s.xml", this.getTaggingDirectory(request), sentenceNumber));
                // A new analysis makes any saved tagging obsolete, so getTagging answers with an
                // empty body until the next POST stores one.
                if (file.exists()) {
                    file.delete();

                }

            } catch (Exception ex) {
                // The message is escaped so it shows as text inside the page.
                sendHTML(response, String.format("<html><head><title>Error</title></head><body><p>%s</p></body></html>", escapeHtml(ex.getMessage())));
            }
        } else if (command.equals("getIndexSupp")) {
            String indexSupp = getIndexSupp(request);
            sendMessage(response, indexSupp);
        } else if (command.equals("sktgraph")) {
            // Fetches a fixed URL from a CGI service on the local host and relays its bytes as
            // UTF-8 HTML; no request parameters are used.
            byte[] b = getSummaryPage("http://localhost/cgi-bin/SKT/sktgraph?lex=MW&cache=t&st=t&us=f&cp=t&text=tam+ekASvena+mfgam+anusarantaM+mfgo+dUram+apAharat&t=SL&topic=&mode=g&corpus=Annotator&sentenceNumber=1001");
            sendHTML(response, new String(b,"UTF-8"));
        }


    }

    private static String pathInDirectory(String directory, String fileName) throws IOException {
        String path = String.format("%s/%s", directory, fileName);
        File base = new File(directory).getCanonicalFile();
        // Both paths are canonicalized, so ".." segments and symbolic links are resolved before
        // the prefix check; fileName "../x.xml" resolves outside the directory and raises
        // IOException. Path.startsWith compares whole name elements, so /data/tag2 does not count
        // as inside /data/tag.
        if (!new File(path).getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException(String.format("Invalid file name: %s", fileName));
        }
        return path;
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private byte[] getSummaryPage(String url)
            throws IOException {
        // The total length is not known in advance, so each byte is boxed into the list until read
        // returns -1 and then copied into an array of the final size.
        ArrayList<Byte> buffer = new ArrayList<Byte>();
        InputStream is = new URL(url).openStream();

        int ch = 0;
        while ((ch = is.read()) != -1) {
            buffer.add((byte) ch);
        }

        byte[] b = new byte[buffer.size()];
        int i = 0;
        for (Byte bb : buffer) {
            b[i++] = bb;
        }
        return b;

    }

    // Copies the huet file from the tagging directory into the html directory.
    private void loadHuet(HttpServletRequest request)
            throws IOException {
        String sentenceNumber = request.getParameter("sentenceNumber");


        // When the tagging directory has no copy, nothing is written and the html directory keeps
        // whatever huet file it already has.
        File fnhuet2 = new File(pathInDirectory(this.getTaggingDirectory(request), String.format("huet%s.html", sentenceNumber)));

        if (fnhuet2.exists()) {
            BufferedReader br = IOAssistance.openReader(fnhuet2.getAbsolutePath());
            String fnhuet1 = pathInDirectory(this.getServletContext().getRealPath("html"), String.format("huet%s.html", sentenceNumber));
            BufferedWriter bw = IOAssistance.openWriter(fnhuet1);
            String line;
            // readLine strips line terminators and each line is rewritten with "\n", so CRLF
            // endings become LF and the copy always ends with a newline.
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.write("\n");
            }
            br.close();
            bw.close();

        }

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String result = request.getParameter("result");
            String sentenceNumber = request.getParameter("sentenceNumber");
            String status = request.getParameter("status");
            String linkNumber = request.getParameter("linkNumber");

            // The XML is written before the status update, so if the indexSupp step fails the
            // tagging stays saved and the response carries the exception message.
            String path = pathInDirectory(this.getTaggingDirectory(request), String.format("sentence%s.xml", sentenceNumber));

            BufferedWriter bw = IOAssistance.openWriter(path);
            bw.write(result);
            bw.close();

            String indexSupp = getIndexSupp(request);
            // The update is skipped unless all three values are present. "done" maps to d,
            // "inprogress" to p and anything else to ?, and linkNumber is a character offset:
            // "pd??" with linkNumber 2 and status done becomes "pdd?". An offset equal to the
            // length appends the character, while a negative or larger offset makes replace throw.
            if ((indexSupp != null) && (linkNumber != null) && (status != null)) {
                String s = "?";
                if (status.equals("done")) {
                    s = "d";
                } else if (status.equals("inprogress")) {
                    s = "p";
                }
                StringBuilder sb = new StringBuilder(indexSupp);
                int offset = Integer.parseInt(linkNumber);
                sb.replace(offset, offset + 1, s);
                saveIndexSupp(request, sb.toString());
            }

            sendMessage(response, String.format("OK. Saved in %s", path));
        } catch (Exception ex) {
            sendMessage(response, ex.getMessage());
        }

    }

    // Returns null if indexSupp.txt cannot be loaded or read.
    private String getIndexSupp(HttpServletRequest request) {
        try {
            loadIndexSupp(request);
            String fn = String.format("%s/indexSupp.txt", this.getTaggingDirectory(request));
            return IOAssistance.readEntireFile(fn);
        } catch (Exception ex) {
            System.out.format("In getIndexSupp: %s\n", ex.getMessage());
            return null;
        }
    }

    private void saveIndexSupp(HttpServletRequest request, String indexSupp)
            throws IOException {
        // The whole file is overwritten with the given string.
        String fn = String.format("%s/indexSupp.txt", this.getTaggingDirectory(request));
        BufferedWriter bw = IOAssistance.openWriter(fn);
        bw.write(indexSupp);
        bw.close();
    }

    // if indexSupp.txt does not exist in the tagging directory, retrieve it from the html dir.
    private void loadIndexSupp(HttpServletRequest request)
            throws IOException {
        // Seeding happens only when the tagging copy is absent, so an existing copy with saved
        // statuses is never replaced from the html directory.
        File f = new File(String.format("%s/indexSupp.txt", this.getTaggingDirectory(request)));
        if (!f.exists()) {
            String fn = this.getServletContext().getRealPath("html/indexSupp.txt");
            try {
                String indexSupp = IOAssistance.readEntireFile(fn);
                saveIndexSupp(request, indexSupp);
            } catch (Exception ex) {
                // Any failure becomes an IOException that carries only the original message, not
                // its cause.
                throw new IOException(ex.getMessage());
            }
        }
    }

    private String getTaggingDirectory(HttpServletRequest request) {
        String dir = getServletContext().getInitParameter("taggingDirectory");
        // With taggingDirectory /var/tag and context path /torneren this gives /var/tag/torneren;
        // the root context path "" gives /var/tag/. The directory is created on first use, and
        // every file helper calls this method.
        String contextPath = request.getContextPath().replaceFirst("^/", "");
        File fdir = new File(String.format("%s/%s", dir, contextPath));
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        return fdir.getAbsolutePath();
    }

    private void sendHTML(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(html);
    }

    /**
     * Serves XML taggings, indexSupp text and error messages alike; the three senders differ only
     * in content type.
     */
    private void sendMessage(HttpServletResponse response, String msg) throws IOException {
        response.setContentType("text/xml; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(msg);
    }

    private void sendUTF8(HttpServletResponse response, String msg) throws IOException {
        response.setContentType("text/text; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(msg);
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
