package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.huet.Configuration;
import org.torneren.huet.Constants;
import org.torneren.huet.PadaStemRoot;
import org.torneren.huet.ScreenScraper;
import org.torneren.huet.Utils;
import org.torneren.servlet.TorneRenServlet;

public class SaveTagging extends TorneRenServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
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
            String transcode = Utils.convertWithPassThrough(text, source, target);
            sendUTF8(response, transcode);
        } else if (command.equals("loadSolution")) {
            try {
                String htmlDirectory = getServletContext().getRealPath("html");
                String sentenceNumber = request.getParameter("sentenceNumber");
                String td = getTaggingDirectory(request);
                String fn = fileInDirectory(td, String.format("sentence%s.html", sentenceNumber)).getPath();

                // A sentence saved by "resend" takes precedence, and the bundled html copy is used
                // only when no saved one exists.
                if (!new File(fn).exists()) {
                    fn = fileInDirectory(htmlDirectory, String.format("sentence%s.html", sentenceNumber)).getPath();
                }
                String solution = IOAssistance.readEntireFile(fn);
                // Both loads run before the page is sent, so the status file and the Huet page
                // exist by the time the page asks for them.
                loadIndexSupp(request);
                loadHuet(request);
                sendHTML(response, solution);
            } catch (Exception ex) {
                sendMessage(response, ex.getMessage());
            }
        } else if (command.equals("getTagging")) {
            String sentenceNumber = request.getParameter("sentenceNumber");
            File file = fileInDirectory(getTaggingDirectory(request), String.format("sentence%s.xml", sentenceNumber));
            if (file.exists()) {
                try {
                    String xml = IOAssistance.readEntireFile(file.getAbsolutePath());
                    sendMessage(response, xml);
                } catch (Exception ex) {
                    sendMessage(response, String.format("!%s", ex.getMessage()));
                }
            } else {
                // An empty body means nothing is saved, and a leading "!" marks a read error, so
                // the client can tell these apart from real XML.
                sendMessage(response, "");
            }

        } else if (command.equals("resend")) {
            Utils.transcoderDirectory = getServletContext().getRealPath("transcoders");
            String sentence = request.getParameter("slp1Sentence");
            String sentenceNumber = request.getParameter("sentenceNumber");
            String linkNumber = request.getParameter("linkNumber");
            String path = getServletContext().getRealPath("config.xml");

            try {
                String programDirectory = getServletContext().getRealPath(".");
                // drop the trailing "/." of the real path
                programDirectory = programDirectory.substring(0, programDirectory.length() - 2);
                Utils.templateDirectory = programDirectory;
                Configuration config = new Configuration(path, programDirectory);
                // targetEncoding, transcoderDirectory, templateDirectory and Constants.OS are
                // static fields, so each request overwrites the values seen by every other request
                // running at the same time.
                PadaStemRoot.targetEncoding = request.getParameter("displayEncoding");
                String numSolutionsString = request.getParameter("numSolutions");
                // When numSolutions is absent, 200 is used. A non-numeric value throws and
                // produces the error page.
                int numSolutions = 200;
                if (numSolutionsString != null) {
                    numSolutions = Integer.parseInt(numSolutionsString);
                }
                ScreenScraper ss = new ScreenScraper(config, sentence, Integer.parseInt(sentenceNumber), numSolutions, "SL", Integer.parseInt(linkNumber));
                ss.setInflectionFormat(request.getParameter("inflectionFormat"));
                ss.setDisplayEncoding(PadaStemRoot.targetEncoding);
                ss.setInputEncoding(request.getParameter("inputEncoding"));
                Constants.OS = request.getParameter("OS");
                ss.doScreenScrape(null);
                // The page is sent before the files are written, so a write failure adds the error
                // page after HTML the client has already received.
                sendHTML(response, ss.getHTML());
                String td = getTaggingDirectory(request);
                String fn = String.format("%s/sentence%s.html", td, sentenceNumber);
                BufferedWriter bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHTML());
                bw.close();
                // The Huet output is written both to the shared html directory and to the
                // per-context tagging directory. loadHuet later copies the tagging copy back over
                // the shared one.
                fn = String.format("%s/html/huet%s.html", programDirectory, sentenceNumber);
                bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHuet());
                bw.close();

                fn = String.format("%s/huet%s.html", td, sentenceNumber);
                bw = IOAssistance.openWriter(fn);
                bw.write(ss.getHuet());
                bw.close();

                // Any saved tagging for this sentence is deleted because it belongs to the
                // previous analysis.
                File file = new File(String.format("%s/sentence%s.xml", getTaggingDirectory(request), sentenceNumber));
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                sendHTML(response, String.format("<html><head><title>Error</title></head><body><p>%s</p></body></html>", ex.getMessage()));
            }
        } else if (command.equals("getIndexSupp")) {
            String indexSupp = getIndexSupp(request);
            sendMessage(response, indexSupp);
        }
    }

    /**
     * Copies the per-context huetN.html into the shared html directory, with every line ending in
     * "\n". Nothing is copied when no tagged copy exists.
     */
    private void loadHuet(HttpServletRequest request) throws IOException {
        String sentenceNumber = request.getParameter("sentenceNumber");
        File fnhuet2 = fileInDirectory(getTaggingDirectory(request), String.format("huet%s.html", sentenceNumber));
        if (fnhuet2.exists()) {
            BufferedReader br = IOAssistance.openReader(fnhuet2.getAbsolutePath());
            String fnhuet1 = fileInDirectory(getServletContext().getRealPath("html"), String.format("huet%s.html", sentenceNumber)).getPath();
            BufferedWriter bw = IOAssistance.openWriter(fnhuet1);
            String line;
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.write("\n");
            }
            br.close();
            bw.close();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String result = request.getParameter("result");
            String sentenceNumber = request.getParameter("sentenceNumber");
            String status = request.getParameter("status");
            String linkNumber = request.getParameter("linkNumber");

            // The client's result is written unchanged; a later "getTagging" returns it as is.
            String path = fileInDirectory(getTaggingDirectory(request), String.format("sentence%s.xml", sentenceNumber)).getPath();
            BufferedWriter bw = IOAssistance.openWriter(path);
            bw.write(result);
            bw.close();

            String indexSupp = getIndexSupp(request);
            // getIndexSupp returns null when the status file cannot be read, and then only the
            // sentence XML is saved.
            if (indexSupp != null && linkNumber != null && status != null) {
                String s = "?";
                if (status.equals("done")) {
                    s = "d";
                } else if (status.equals("inprogress")) {
                    s = "p";
                }
                StringBuilder sb = new StringBuilder(indexSupp);
                int offset = Integer.parseInt(linkNumber);
                // linkNumber is a character offset into indexSupp.txt, one status character per
                // link: "d" for done, "p" for in progress, "?" for any other status. An offset of
                // 5 on "dd?pdd" gives "dd?pd" followed by the new character. An offset past the
                // end throws, and the sentence XML written above stays saved.
                sb.replace(offset, offset + 1, s);
                saveIndexSupp(request, sb.toString());
            }
            sendMessage(response, String.format("OK. Saved in %s", path));
        } catch (Exception ex) {

            sendMessage(response, ex.getMessage());
        }
    }

    /**
     * Returns null instead of throwing, so that callers can skip the status update.
     */
    private String getIndexSupp(HttpServletRequest request) {
        try {
            loadIndexSupp(request);
            String fn = String.format("%s/indexSupp.txt", getTaggingDirectory(request));
            return IOAssistance.readEntireFile(fn);
        } catch (Exception ex) {
            System.out.format("In getIndexSupp: %s\n", ex.getMessage());
        }
        return null;
    }

    private void saveIndexSupp(HttpServletRequest request, String indexSupp) throws IOException {
        String fn = String.format("%s/indexSupp.txt", getTaggingDirectory(request));
        BufferedWriter bw = IOAssistance.openWriter(fn);
        bw.write(indexSupp);
        bw.close();
    }

    /**
     * Seeds the per-context indexSupp.txt from the bundled html copy on first use, and never
     * overwrites an existing copy.
     */
    private void loadIndexSupp(HttpServletRequest request) throws IOException {
        File f = new File(String.format("%s/indexSupp.txt", getTaggingDirectory(request)));
        if (!f.exists()) {
            String fn = getServletContext().getRealPath("html/indexSupp.txt");
            try {
                String indexSupp = IOAssistance.readEntireFile(fn);
                saveIndexSupp(request, indexSupp);
            } catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    private File fileInDirectory(String directory, String name) throws IOException {
        // Every read or write keyed by sentenceNumber in this class passes through here, except
        // the writes in "resend", which build paths with String.format and skip this check.
        File base = new File(directory).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        // Canonical paths resolve "..", "." and symbolic links, so a sentenceNumber such as
        // "/../x" is caught here, while a plain string prefix test would also accept a sibling
        // like "tagging2" next to "tagging".
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException(String.format("Invalid file name: %s", name));
        }
        return file;
    }

    private String getTaggingDirectory(HttpServletRequest request) {
        String dir = getServletContext().getInitParameter("taggingDirectory");
        // substring(1) drops the leading "/", so each deployed context gets its own subdirectory.
        // For the root context the path is empty, and the tagging directory itself is used.
        String contextPath = request.getContextPath().substring(1);
        File fdir = new File(String.format("%s/%s", dir, contextPath));
        if (!fdir.exists()) {
            // mkdirs failure is not checked, so a write into the directory reports the problem
            // later.
            fdir.mkdirs();
        }
        return fdir.getAbsolutePath();
    }

    private void sendHTML(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(html);
    }

    private void sendMessage(HttpServletResponse response, String msg) throws IOException {
        response.setContentType("text/xml; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(msg);
    }

    private void sendUTF8(HttpServletResponse response, String msg) throws IOException {
        // "text/text" is not a registered MIME type. Clients use only the charset here.
        response.setContentType("text/text; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(msg);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
