/*
 * Static helpers that open buffered readers and writers over files or streams, read whole files as
 * text, serialize objects and append text to files. A charset can be given by name, as a Charset,
 * or as a CharsetDecoder or CharsetEncoder. The varargs overloads use UTF-8 when no charset is
 * passed and use only the first one otherwise, while the decoder and encoder overloads fall back
 * to UTF-8 when given null. Callers own the readers and writers returned and must close them;
 * readFile, readEntireFile, readObject, writeObject and append close what they open.
 */
package org.torneren;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/*
 * Reading and writing files defaults to UTF-8 unless a charset is passed in.
 */

public class IOAssistance
{
    // Open a reader 
    // Allows for optional encoding, by default UTF8.
    public static BufferedReader openReader( String inputFile, String ...encoding ) throws IOException {
        // The chain is FileInputStream, BufferedInputStream, InputStreamReader, BufferedReader; a
        // missing file throws FileNotFoundException, and an unknown charset name throws
        // UnsupportedEncodingException only after the file is opened.
        BufferedReader reader = null;
        String enc = "UTF-8";
        // Only the first extra argument counts; any others are ignored.
        if (encoding.length > 0) {
            enc = encoding[0];
        }
        BufferedInputStream bis = null;
        InputStreamReader isr = null;

        FileInputStream fis = new FileInputStream( inputFile);
        bis = new BufferedInputStream( fis );
        isr = new InputStreamReader( bis, enc );
        reader = new BufferedReader( isr );

        return reader;
    }
    
    // Create  a reader with an existing InputSteram
    public static BufferedReader openReader( InputStream is, String ... encoding ) throws IOException {
        BufferedReader reader = null;
        String enc = "UTF-8";
        if (encoding.length > 0) {
            enc = encoding[0];
        }
        // Closing the returned reader also closes the stream passed in.
        BufferedInputStream bis = new BufferedInputStream( is );
        InputStreamReader isr = new InputStreamReader( bis, enc );
        reader = new BufferedReader( isr );
        return reader;
    }

    // Overloaded to support CharsetDecoder
    static public BufferedReader openReader( String inputFile, CharsetDecoder encoding ) throws IOException {
        // backwards compatible
        if (encoding == null) return openReader(inputFile,"UTF-8");
        BufferedReader reader = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;

        FileInputStream fis = new FileInputStream( inputFile);
        bis = new BufferedInputStream( fis );
        // The decoder's own error action decides what malformed bytes do: one set to report makes
        // reads throw, one set to replace substitutes characters.
        isr = new InputStreamReader( bis, encoding );
        reader = new BufferedReader( isr );

        return reader;
    }
    
    // Overloaded to support CharsetDecoder
    public static BufferedReader openReader( InputStream is, CharsetDecoder encoding ) throws IOException {
        // backwards compatible
        if (encoding == null) return openReader(is,"UTF-8");

        BufferedReader reader = null;
        BufferedInputStream bis = new BufferedInputStream( is );
        InputStreamReader isr = new InputStreamReader( bis, encoding );
        reader = new BufferedReader( isr );
        return reader;
    }

    
    
    
    

    
    
    /**
     * readLine strips \n, \r\n and \r, and each line gets "\n" back, so "a\r\nb" becomes "a\nb\n";
     * an empty file gives "".
     */
    public static String readFile(BufferedReader br) throws Exception {
        StringBuffer sb = new StringBuffer();
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } 
        catch (Exception ex) {
            // The rethrow leaves the exception unchanged; the finally block closes the reader on
            // success and on failure.
            throw ex;
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    public static String readFile(String fileName) throws Exception {
        return readFile( openReader(fileName));
    }
    public static String readFile(String fileName,String encoding) throws Exception {
        return readFile( openReader(fileName,encoding));
    }
    
    public static String readFile(String fileName, CharsetDecoder encoding) throws Exception {
        return readFile( openReader(fileName,encoding));
    }


    public static FileWriter openUncachedWriter( String outputFile ) throws IOException {
        // FileWriter uses the platform default charset rather than UTF-8 and truncates any
        // existing file.
        return new FileWriter(outputFile);
    }

    // Always assume users want UTF-8
    public static BufferedWriter openWriter(String outputFile, Charset ...encodingName) throws IOException
    {
        Charset encoding = null;
        // With no Charset given, UTF-8 is used; the target file is truncated or created.
        if (encodingName.length == 0) {
            encoding = Charset.forName("UTF-8");
        } else {
            encoding = encodingName[0];
        }
        BufferedWriter writer = null;
        BufferedOutputStream bos = null;
        OutputStreamWriter osw = null;

        FileOutputStream fos = new FileOutputStream( outputFile );
        bos = new BufferedOutputStream( fos );
        osw = new OutputStreamWriter( bos, encoding );
        writer = new BufferedWriter( osw );
       
        return writer;
    }

    // Overloaded to support CharsetEncoder
    public static BufferedWriter openWriter(String outputFile, CharsetEncoder encoding ) throws IOException
    {
        // A null encoder means UTF-8 through the Charset overload.
        if (encoding == null) return openWriter(outputFile,Charset.forName("UTF-8"));
        
        BufferedWriter writer = null;
        BufferedOutputStream bos = null;
        OutputStreamWriter osw = null;

        FileOutputStream fos = new FileOutputStream( outputFile );
        bos = new BufferedOutputStream( fos );
        osw = new OutputStreamWriter( bos, encoding );
        writer = new BufferedWriter( osw );

        return writer;

    }


    
//To Return the File Contents as a String for any character encodeing.
    static public String readEntireFile(String fileName, String ...charset) throws Exception {
    	String cs = null;
    	if (charset.length == 0 ) {
    	    cs = "UTF-8";
    	} else {
    	    cs = charset[0];
    	}

       
        FileInputStream fis = new FileInputStream(fileName);
        // The buffer is sized from the file's length and filled whole before the bytes are
        // decoded with the named charset; an empty file yields "".
        byte[] b = new byte[(int)new File(fileName).length()];
        new DataInputStream(fis).readFully(b);
        fis.close();
        return new String(b,0,b.length,cs);
    }

    static public String readEntireFile(String inputFile, CharsetDecoder encoding) throws Exception {
        // A null decoder falls back to UTF-8 through the charset-name overload.
        if (encoding == null) return readEntireFile(inputFile);
        
        FileInputStream fis = new FileInputStream( inputFile);
        BufferedInputStream bis = new BufferedInputStream( fis );
        InputStreamReader isr = new InputStreamReader( bis, encoding );
        BufferedReader br = new BufferedReader(isr);

        StringBuilder sb = new StringBuilder();
        int ch = 0;
        // Reads one char at a time, so line endings stay as they are in the file, unlike readFile.
        while ( (ch = br.read()) != -1 ) {
            sb.append( (char) ch );
        }
        br.close();
        return sb.toString();
    }

    /**
     * Uses Java serialization; the stored classes must be on the classpath, and the caller casts
     * the result.
     */
    public static Object readObject(String fileName) throws Exception {
        FileInputStream fis = new FileInputStream(fileName);
        // the file is closed also when the object cannot be read
        try {
            return new ObjectInputStream(fis).readObject();
        } finally {
            fis.close();
        }
    }

    /**
     * Overwrites the file; obj and everything it refers to must be Serializable, or
     * NotSerializableException is thrown.
     */
    public static void writeObject(String fileName, Object obj) throws Exception
    {
        FileOutputStream fos = new FileOutputStream( fileName );
        ObjectOutputStream oos = new ObjectOutputStream( fos );
        oos.writeObject( obj );
        oos.close();
    }

    // Appends the text, followed by an optional delimiter, to directory/fileName
    public static void append( String directory, String fileName, String text, String delim) throws    IOException {
        // Joins with '/', e.g. ("out", "log.txt", "x", "\n") appends "x\n" to out/log.txt; a null
        // delim appends the text alone.
        String pathName = String.format("%s/%s", directory, fileName);
        if ( delim != null) {
            text += delim;
        }
        append(pathName, text);
    }

    // A utility to allow for appends of lines with no linefeeds
    public static void append( String pathName, String text) throws IOException {
        File f = new File(pathName);

        if (!f.exists()) {
            f.createNewFile();
        }
        // Append mode adds to the end of the file, always encoded as UTF-8, and no line break is
        // added.
        FileOutputStream fos = new FileOutputStream(pathName, true);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        OutputStreamWriter osw = new OutputStreamWriter(bos, Charset.forName("UTF-8"));
        osw.append( text );
        osw.close();
    }

	/**
	 * True for directories as well as files.
	 */
	static public boolean fileExists(String name) {
		File f = new File(name);
		return f.exists();
	}
}
