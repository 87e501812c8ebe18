/*
 * Echoes an HTTP request back as an HTML page, so you can check what reaches the servlet through a
 * proxy. A GET without parameters is forwarded to a test form page. A GET with parameters and
 * every POST go to processRequest, which writes sections for the method, headers, query string,
 * raw body, parameters and cookies into a buffer. Each incoming cookie is sent back with "!"
 * appended, and then the buffered page is written to the response.
 */
package org.torneren.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UniversalProxyTester extends TorneRenServlet {

    /**
     * Builds the whole summary in memory and writes it once in the finally block. The method name
     * comes from doGet or doPost rather than from the request.
     */
    protected void processRequest(String method, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // The summary is held back until the cookies are added: sending it would commit the response.
        StringWriter summary = new StringWriter();
        PrintWriter out = new PrintWriter(summary);
        try {
        	out.print("<h1>Summary</h1>");
        	{
        		out.format("<h2>Method</h2>\n%s\n", method);
        	}
        	{
        		out.print("<h2>Headers:</h2>");
        		Enumeration<String> names = request.getHeaderNames();
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    String value = request.getHeader(name);
                    out.format("%s: %s<br/>", escapeHtml(name), escapeHtml(value));
                }
        	}
        	{
        		out.print("<h2>Query Parameters</h2>");
        		String queryString = request.getQueryString();
        		// A query string that is the literal text "null" is reported the same way as a
        		// missing one.
        		if (queryString != null && !queryString.equals("null")) {
        			out.format("%s<br/>", escapeHtml(queryString));
        		} else {
        			out.print("No query parameters<br/>");
        		}
        	}
        	{
        		String content = "";
        		if (request.getContentType() != null) {
        			if (!request.getContentType().startsWith("application/x-www-form-urlencoded")) {
        				// getContentLength gives -1 when the length is unknown, so such bodies
        				// fall into the "No content" branch along with empty ones.
        				int contentLength = request.getContentLength();
        				if (contentLength > 0) {
        					ByteArrayOutputStream body = new ByteArrayOutputStream();
        					byte [] buffer = new byte[8192];
        					ServletInputStream input = request.getInputStream();
        					// a single read may return only part of the body
        					int total = 0;
        					while (total < contentLength) {
        						// Each read asks for at most the bytes still missing. For a length
        						// of 20000, the reads request 8192, 8192 and then 3616 bytes.
        						int count = input.read(buffer, 0, Math.min(buffer.length, contentLength - total));
        						// If the stream ends before contentLength bytes arrive, the loop
        						// stops and keeps whatever was read.
        						if (count < 0) {
        							break;
        						}
        						body.write(buffer, 0, count);
        						total += count;
        					}
        					input.close();
        					// The bytes are decoded as UTF-8 whatever charset the request
        					// declares.
        					content = body.toString("UTF-8");
        				} else {
        					content = "No content";
        				}
        			} else {
        				// the container consumes the body to build the form parameters
        				content = "Content parsed by Tomcat to get form parameters";
        			}
        		} else {
        			content = "N/A";
        		}
        		out.format("<h2>Content</h2>\n%s\n", escapeHtml(content));
        	}
        	{
           		out.format("<h2>Parameters as returned by getParameter()</h2>");
        		Enumeration<String> names = request.getParameterNames();
        		while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    String value = request.getParameter(name);
                    out.format("%s=%s<br/>", escapeHtml(name), escapeHtml(value));
                }
        	}
        	{
        		out.print("<h2>Cookies</h2>");
        		Cookie[] cookies = request.getCookies();
        		if (cookies != null) {
        			for (Cookie cookie:cookies) {
        				String name = cookie.getName();
        				String value = cookie.getValue();
        				out.format("%s: %s<br/>", escapeHtml(name), escapeHtml(value));
        				// Appending "!" lets the client tell the echoed value from the one it
        				// sent. For example, id=42 comes back as id=42!.
        				value += "!";
        				response.addCookie(new Cookie (name, value));
        			}
        		}
        		out.print("The values of all the above cookies should be returned in the custom header X-Set-Proxy-Cookie with a ! appended to them.<br/>");
        	}
        } finally { 
            // The finally block sends the summary and closes the writer even when building it throws.
            out.close();
            response.getWriter().print(summary);
            response.getWriter().close();
        }
    }

    /**
     * Returns null for null, which format then prints as "null". Ampersands are replaced first;
     * otherwise the "&" inside "&lt;" would be escaped again. So "a<b & c" becomes "a&lt;b &amp;
     * c" rather than "a&amp;lt;b &amp; c".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    	// without parameters, show the test form instead of the summary
    	if (request.getParameterMap().size() == 0) {
    		RequestDispatcher dispatcher = request.getRequestDispatcher("UniversalProxyTester.jsp");
    		dispatcher.forward(request, response);
    	} else {
    		processRequest("GET", request, response);
    	}
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Unlike GET, a POST is summarized even when it carries no parameters, so a bare body
        // still gets echoed.
        processRequest("POST", request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }

}
