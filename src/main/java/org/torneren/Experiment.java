package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.huet.Configuration;
import org.torneren.huet.PadaStemRoot;
import org.torneren.huet.ScreenScraper;
import org.torneren.huet.Utils;
import org.torneren.servlet.TorneRenServlet;

/**
 *  This is an example servlet to show how the ScreenScraper class is used.
 */
public class Experiment extends TorneRenServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Without the sentence parameter there is nothing to analyse, so the request only shows
        // the entry form.
        if (request.getParameter("slp1Sentence") == null) {
            forward("experiment.jsp", request, response);
            return;
        }
        // This and the other Utils and PadaStemRoot fields set below are static, so every request
        // overwrites values that all requests share; the analysis holds a lock while it uses them.
        Utils.transcoderDirectory = getServletContext().getRealPath("transcoders");
        String sentence = request.getParameter("slp1Sentence");
        String sentenceNumber = request.getParameter("sentenceNumber");
        String linkNumber = request.getParameter("linkNumber");
        String path = getServletContext().getRealPath("config.xml");

        try {

            String programDirectory = getServletContext().getRealPath(".");
            // The last two characters are cut off the real path of "."; a path such as
            // "/srv/app/." becomes "/srv/app".
            programDirectory = programDirectory.substring(0, programDirectory.length() - 2);
            Utils.templateDirectory = programDirectory;
            Configuration config = new Configuration(path, programDirectory);
            
            ScreenScraper ss;
            // One analysis runs at a time, as it uses the static fields of PadaStemRoot.
            synchronized (PadaStemRoot.class) {
                PadaStemRoot.targetEncoding = request.getParameter("displayEncoding");
                String numSolutionsString = request.getParameter("numSolutions");
                // The default of 200 is used when the parameter is missing or blank; a value that is
                // not a number throws NumberFormatException, which is reported on the error page.
                int numSolutions = 200;
                if ((numSolutionsString != null) && !(numSolutionsString.trim().length() == 0)) {
                    numSolutions = Integer.parseInt(numSolutionsString);
                }
                // sentenceNumber and linkNumber must be integers; a missing or non-numeric value
                // throws and ends in the error page.
                ss = new ScreenScraper(config, sentence, Integer.parseInt(sentenceNumber), numSolutions, "SL", Integer.parseInt(linkNumber));
                ss.setInflectionFormat(request.getParameter("inflectionFormat"));
                ss.setDisplayEncoding(PadaStemRoot.targetEncoding);
                ss.setInputEncoding(request.getParameter("inputEncoding"));
                ss.doScreenScrape(null);
            }
            // The analysis reaches the client before any file is written.
            sendHTML(response, ss.getHTML());
            // The same HTML is kept in the tagging directory so that a later loadSolution finds
            // this result first.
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
            if (file.exists()) {
                file.delete();
            }


        } catch (Exception ex) {
            // The message is escaped because it can contain text from the request.
            sendHTML(response, String.format("<html><head><title>Error</title></head><body><p>%s</p></body></html>", escapeHtml(ex.getMessage())));
        }

    }

    /**
     * Null passes through unchanged, and String.format then prints it as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendHTML(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.write(html);
    }

    /**
     * The directory is the taggingDirectory init parameter plus the context path without its
     * leading slash, so each deployed context keeps separate files. It is created on first use.
     */
    private String getTaggingDirectory(HttpServletRequest request) {
        String dir = getServletContext().getInitParameter("taggingDirectory");
        String contextPath = request.getContextPath().replaceFirst("^/", "");
        File fdir = new File(String.format("%s/%s", dir, contextPath));
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        return fdir.getAbsolutePath();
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
