/*
 * Servlet filter that serves some files straight from disk instead of passing the request on.
 * doFilter routes by servlet path. /download sends the file named in the transcodedFile cookie
 * from the upload directory. A path containing preferences_htm sends preferences.htm from the
 * popup directory. Paths starting with '/-', or requested while the session flag inApacheDirectory
 * is set, that end in a listed extension are served from the apacheDirectory tree. Each case
 * writes through loadFile; the download and preferences paths never continue the chain.
 */
package org.torneren.servlet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.Regex;

public class FileFilter implements Filter {
	/**
	 * Maps a file extension to the Content-Type sent by loadFile; all keys are lower case.
	 */
	public static Hashtable<String,String> contentTypes = new Hashtable<String,String>();

	// The filter configuration object we are associated with. If
	// this value is null, this filter instance is not currently
	// configured. 
	private FilterConfig filterConfig = null;

	static {
		contentTypes.put("htm",  "text/html; charset=UTF-8");
		contentTypes.put("html", "text/html; charset=UTF-8");
		contentTypes.put("pdf",  "application/pdf");
		contentTypes.put("png",  "image/png");
		contentTypes.put("jpg",  "image/jpeg");
		contentTypes.put("jpeg", "image/jpeg");
		contentTypes.put("gif",  "image/gif");
		contentTypes.put("js",   "text/javascript; charset=UTF-8");
		contentTypes.put("css",  "text/css; charset=UTF-8");
		contentTypes.put("xml",  "text/xml; charset=UTF-8");
		contentTypes.put("rtf",  "application/rtf");
		contentTypes.put("txt",  "text/plain; charset=UTF-8");
	}

	/**
	 * Sets the content type from the text after the last '.', then, if the file exists, reads all
	 * of it into one array sized by the int-cast file length, writes it, closes the response
	 * stream and returns true. A missing file returns false and leaves the body empty.
	 */
	public boolean loadFile(HttpServletResponse response,String filename) throws IOException {
		int extStart = filename.lastIndexOf('.');
		if (extStart != -1) {
			String ext = filename.substring(extStart+1);
			String contentType =  contentTypes.get(ext);
			response.setContentType(contentType);
		}
		File f = new File(filename);
		if (!f.exists())
			return false;
		FileInputStream fis = new FileInputStream(filename);
		byte [] b = new byte[(int)f.length()];
		new DataInputStream(fis).readFully(b);
		fis.close();
		ServletOutputStream sos = response.getOutputStream();
		sos.write(b);
		sos.flush();
		sos.close();
		return true;
	}
		/**
		 * pdf files are served from the Apache directory. This method
		 * takes the filename (which may include the special '/-'
		 * substring) and pulls out the subdirectory and file name
		 * and then loads the file.
		 */
		public boolean doApacheProcessing(HttpServletRequest request,HttpServletResponse response,String filename,String ext) throws IOException {
			String apacheDirectory = this.getFilterConfig().getServletContext().getInitParameter("apacheDirectory");
			String subDirectory1   = (String)request.getSession().getAttribute("subDirectory1");
			String subDirectory2   = "";
			String fn              = null;
			// For /-docs/a.pdf, group 1 is -docs/, so subDirectory1 becomes docs/ and
			// subDirectory2 becomes empty, giving apacheDirectory + docs/a.pdf. A path with no
			// inner slash, such as /a.pdf, keeps the session's subDirectory1 and uses '/' as
			// subDirectory2.
			Regex re = new Regex(filename,"^/(.*/)([^/]+)$");
			if (re.find()) {
				subDirectory2 = re.getGroup(1);
				if (subDirectory2.charAt(0) == '-') {
					subDirectory1 = subDirectory2.substring(1);
					subDirectory2 = "";
				} 
				fn = re.getGroup(2);
			} else {
				subDirectory2 = "/";
				fn            = filename.substring(1); // get rid of leading slash
			}
			String path = apacheDirectory+subDirectory1+subDirectory2+fn;
			// loadFile runs only when the built path resolves inside apacheDirectory; otherwise
			// false is returned and doFilter passes the request down the chain.
			return isInDirectory(apacheDirectory,path) && loadFile(response,path);
		}
		/**
		 * Uses the first cookie named transcodedFile. If no such cookie exists or its path
		 * resolves outside uploadDirectory, nothing is sent and the filter chain is not continued.
		 */
		public void getTranscodedFile(HttpServletRequest request,HttpServletResponse response) throws IOException {
			String filename = null;
			Cookie[] cookies = request.getCookies();
			int len = cookies == null ? 0 : cookies.length;
			for (int i = 0; i < len; i++) {
				Cookie cookie = cookies[i];
				if (cookie.getName().equals("transcodedFile")) {
					filename = cookie.getValue();
					break;
				}
			}
			if (filename != null) {
				String uploadDirectory = this.getFilterConfig().getServletContext().getInitParameter("uploadDirectory");
				String path = String.format("%s/%s",uploadDirectory,filename);
				if (isInDirectory(String.format("%s/",uploadDirectory),path))
					loadFile(response,path);
			}
		}
		/**
		 * Compares canonical paths, which resolve '..' and symbolic links. The base gets a
		 * trailing separator first, so a sibling like /data/up2 does not count as inside /data/up.
		 */
		private static boolean isInDirectory(String directory,String path) throws IOException {
			String base = new File(directory).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		}
		/**
		 * These files are stored in directories specified by the local deployment descriptor (WEB-INF/web.xml).
		 */
		public boolean doSpecialProcessing(HttpServletRequest request,HttpServletResponse response,String fn,String extension) throws IOException {
			String name = null;
			// The extension picks the init parameter naming the directory: js, htm, css, jpeg, jpg
			// and gif are handled, and any other extension returns false without writing. The path
			// keeps the extension as passed, so fn preferences with extension htm gives
			// popupDirectory/preferences.htm.
			String ext = extension.toLowerCase();
			if (ext.equals("js")) {
				name = "jsDirectory";
			} else if (ext.equals("htm")) {
				name = "popupDirectory";
			} else if (ext.equals("css")) {
				name = "cssDirectory";
			} else if (ext.equals("jpeg") || ext.equals("jpg")) {
				name = "imageDirectory";
			} else if (ext.equals("gif")) {
				name = "imageDirectory";
			}
			if (name != null) {
				String dir = this.getFilterConfig().getServletContext().getInitParameter(name);
				String path = String.format("%s/%s.%s",dir,fn,extension);
				return loadFile(response,path);
			}
			return false;
		}
		/**
		 * This is the main method. For most calls, we will try
		 * to simply pass the filtering to the next link in the
		 * chain.
		 */
		public void doFilter(
				ServletRequest request, 
				ServletResponse response,
				FilterChain chain) throws IOException, ServletException {
			HttpServletRequest  httpRequest  = (HttpServletRequest)request;
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			// getServletPath excludes the context path, so the routes below match paths inside the
			// web application.
			String url = httpRequest.getServletPath();
			// serve the file named by the transcodedFile cookie
			if (url.startsWith("/download")) {
				getTranscodedFile(httpRequest,httpResponse);
			}
			// handle the preferences request 
			else if (url.indexOf("preferences_htm") != -1) {
				doSpecialProcessing(httpRequest,httpResponse,"preferences","htm");
			} 
			// handle the main site request
			else {
				// Only pdf, htm, html, png, jpeg, jpg and gif are served from disk in this branch;
				// a failed load, or any other extension, goes on down the chain.
				boolean inApacheDirectory = httpRequest.getSession().getAttribute("inApacheDirectory") != null;
				if ((inApacheDirectory || (url.length() > 1 && url.charAt(1)=='-')) && url != null) {
					Regex re = new Regex(url,"\\.([^.]+)$");
					if (re.find()) {
						String ext = re.getGroup(1).toLowerCase();
						if (ext.equals("pdf") || ext.equals("htm") || ext.equals("html") || ext.equals("png") || 
								ext.equals("jpeg") || ext.equals("jpg")  || ext.equals("gif") 
								) {
							boolean rc = doApacheProcessing(httpRequest,httpResponse,url,ext);
							if (rc) 
								return;
						}  
						chain.doFilter(request,response);
					} else {
						// A path with no extension ends Apache mode for the session and resets
						// subDirectory1 to '/' before passing the request on.
						httpRequest.getSession().removeAttribute("inApacheDirectory");
						httpRequest.getSession().setAttribute("subDirectory1", "/");
						chain.doFilter(request, response);
					}
				} else 
					chain.doFilter(request, response);
			}
		}

	public FilterConfig getFilterConfig() {
		return (this.filterConfig);
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	/**
	 * Destroy method for this filter 
	 */        
	public void destroy() {     
	}

	/**
	 * Init method for this filter 
	 */
	public void init(FilterConfig filterConfig) {       
		// The stored configuration supplies the servlet context whose init parameters name every
		// directory used above.
		this.filterConfig = filterConfig;
	}


}
