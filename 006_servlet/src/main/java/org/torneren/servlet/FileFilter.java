package org.torneren.servlet;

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

  public static Hashtable<String,String> contentTypes;

  static {
    contentTypes = new Hashtable<String,String>();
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

  private static final boolean debug = false;

  // The filter configuration object we are associated with.  If
  // this value is null, this filter instance is not currently
  // configured. 
  private FilterConfig filterConfig = null;

  /**
  * Send the content of a file ("filename") to the user
  */

  public boolean loadFile(HttpServletResponse response, String filename) throws IOException {
    int extStart = filename.lastIndexOf('.');
    if (extStart != -1) {
      String ext = filename.substring(extStart + 1);
      String contentType = contentTypes.get(ext);
      response.setContentType(contentType);
    }
    FileInputStream fis = new FileInputStream(filename);
    byte[] b = new byte[fis.available()];
    fis.read(b);
    fis.close();
    ServletOutputStream sos = response.getOutputStream();
    sos.write(b);
    sos.flush();
    sos.close();
    return true;
  }

  /**
  * Process the "url" for files that reside in the "Apache" directory
  */

  public boolean doApacheProcessing(HttpServletRequest request, HttpServletResponse response, String filename, String ext)
    throws IOException {
    String apacheDirectory = (String)getFilterConfig().getServletContext().getAttribute("apacheDirectory");
    String subDirectory1 = (String)request.getSession().getAttribute("subDirectory1");
    String subDirectory2 = "";
    String fn = null;
    Regex re = new Regex(filename, "^/(.*/)([^/]+)$");
    if (re.find()) {
      subDirectory2 = re.getGroup(1);
      if (subDirectory2.charAt(0) == '-') {
        subDirectory1 = subDirectory2.substring(1);
        subDirectory2 = "";
      }
      fn = re.getGroup(2);
    }
    else {
      subDirectory2 = "/";
      fn = filename.substring(1);
    }
    return loadFile(response, apacheDirectory + subDirectory1 + subDirectory2 + fn);
  } 

  /**
  * Send the file with a name specicfied in the cookie "transcodedFile"
  */
  public void getTranscodedFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String filename = null;
    Cookie[] cookies = request.getCookies();
    if (cookies == null)
      return;
    int len = cookies.length;
    for (int i = 0;i < len;i++) {
      Cookie cookie = cookies[i];
      if (cookie.getName().equals("transcodedFile")) {
        filename = cookie.getValue();
        break;
      }
    }
    if (filename != null) {
      String uploadDirectory = getFilterConfig().getServletContext().getInitParameter("uploadDirectory");
      String path = String.format("%s/%s", uploadDirectory, filename);
      if (!isInsideDirectory(uploadDirectory, path))
        return;
      loadFile(response, path);
    }
  }

  /**
  * Return true if "path" resolves to a location below the directory "dir"
  */
  private static boolean isInsideDirectory(String dir, String path) throws IOException {
    String base = new File(String.format("%s/", dir)).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (!base.endsWith(File.separator))
      base = base + File.separator;
    return target.startsWith(base);
  }
      
  /**
  * Process the "url" for files that reside in a directory specified by the extension.
  * Directory names are specified in web.xml
  */
  public boolean doSpecialProcessing(HttpServletRequest request, HttpServletResponse response, String fn, String extension) throws IOException {
    String name = null;
    String ext = extension.toLowerCase();
    if (ext.equals("js"))
      name = "jsDirectory";
    else if (ext.equals("htm"))
      name = "popupDirectory";
    else if (ext.equals("css"))
      name = "cssDirectory";
    else if ((ext.equals("jpeg")) || (extension.equals("jpg")))
      name = "imageDirectory";
    else if (ext.equals("gif"))
      name = "imageDirectory";
    if (name != null) {
      // Get the directory name from web.xml
      String dir = getFilterConfig().getServletContext().getInitParameter(name);
      String path = String.format("%s/%s.%s", dir, fn, extension);
      return loadFile(response, path);
    }
    return false;    
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    HttpServletResponse httpResponse = (HttpServletResponse)response;
    String url = httpRequest.getServletPath();
    if (url.startsWith("/download")) {
      getTranscodedFile(httpRequest, httpResponse);
      return;
    }
    if (url.indexOf("preferences_htm") != -1) {
      doSpecialProcessing(httpRequest, httpResponse, "preferences", "htm");
      return;
    }
    boolean inApacheDirectory = ((HttpServletRequest)request).getSession().getAttribute("inApacheDirectory") != null;
    if ((!inApacheDirectory) && (url.charAt(1) != '-') || (url == null)) {
      chain.doFilter(request, response);
    }
    else {
      Regex re = new Regex(url, "\\.([^.]+)$");
      if (re.find()) {
        String ext = re.getGroup(1).toLowerCase();
        // For extensions "pdf", "htm", "html", "png", "jpeg", "jpg" and "gif", serve from the apacheDirectory directory
        if ((ext.equals("pdf")) || (ext.equals("htm")) || (ext.equals("html")) || (ext.equals("png")) ||
            (ext.equals("jpeg")) || (ext.equals("jpg")) || (ext.equals("gif"))) {
          if (!doApacheProcessing(httpRequest, httpResponse, url, ext))
            // if the file was not loaded, then process normally
            chain.doFilter(request, response);
        }
        else
          chain.doFilter(request, response);
      }
      else { // unrecognized url
        ((HttpServletRequest)request).getSession().removeAttribute("inApacheDirectory");
        ((HttpServletRequest)request).getSession().setAttribute("subDirectory1", "/");
        chain.doFilter(request, response);
      }
    }
  } 

  /**
  * Return the filter configuration object for this filter.
  */
  public FilterConfig getFilterConfig() {
    return (this.filterConfig);
  }
  /**
  * Set the filter configuration object for this filter.
  *
  * @param filterConfig The filter configuration object
  */
  public void setFilterConfig(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;
  }
  /**
  * Destroy method for this filter 
  */
  public void destroy() { }

  /**
  * Init method for this filter 
  */
  public void init(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;
  }
}
