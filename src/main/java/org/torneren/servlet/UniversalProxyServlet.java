package org.torneren.servlet;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.webservice.ByteBuffer;
import org.torneren.webservice.UniversalProxy;

/**
 * A servlet that proxies requests to the URL given in the 'url' parameter, on a host that the
 * proxyHosts context parameter lists (comma-separated). 
 */
public class UniversalProxyServlet extends HttpServlet {
    
    /** Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(String method, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        ServletOutputStream out = response.getOutputStream();
        try {
            int contentLength = 0;
            Hashtable<String,String> headers = new Hashtable<String,String>();
            Enumeration<String> en = request.getHeaderNames();
            while (en.hasMoreElements()) {
            	String name = en.nextElement();
            	String value = request.getHeader(name);
            	if (name.toLowerCase().equals("content-type")) {
            		value = value.substring(2);
            	} else if (name.toLowerCase().equals("content-length"))
            		contentLength = Integer.parseInt(value);
            	headers.put(name, value);
            }
        	UniversalProxy proxy = new UniversalProxy();
        	byte[] data = null;
        	String url = request.getParameter("url");
        	// only the hosts that the proxyHosts context parameter lists are reached
        	if (!Arrays.asList(getServletContext().getInitParameter("proxyHosts").split(",")).contains(new URL(url).getHost())) {
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		out.print("Not a proxied host: " + url);
        		return;
        	}
           	if (contentLength > 0) {
        		ServletInputStream sis = request.getInputStream();
        		data = new byte[contentLength];
        		int total = 0, count;
        		while (total < data.length && (count = sis.read(data, total, data.length - total)) > 0)
        			total += count;
	    	}        		
        	if (proxy.getResponse(method,url,headers,data)) {
        		int status = proxy.getStatus();
        		response.setStatus(status);
        		Hashtable<String,String> h = proxy.getHeaders();
        		en = h.keys();
        		while (en.hasMoreElements()) {
        			String name = en.nextElement();
        			String value = h.get(name);
        			response.setHeader(name,value);
        		}
        		try {
        			ByteBuffer bb = proxy.getContent();
        			response.setContentLength(bb.len);
        			out.write(bb.content, 0, bb.len);
        		} catch (Exception ex) {
        			out.print(ex.getMessage());
        		}
        	} else {
        		out.print(proxy.getError());
        	}
        } catch (Exception ex) {
        	out.print(ex.getMessage());
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    } 

	/** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest("GET",request, response);
    } 

	/** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest("POST",request, response);
    }

	/** 
	 * Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
