/*
 * Reads an XML file of named extraction settings into Extraction objects, parsing it as soon as
 * the object is built. startElement turns attributes into an Extraction or a Range, filling
 * missing attributes from the defaults set on the root extractions element. characters collects
 * element text into buffers keyed by the dotted path of open elements, and endElement copies the
 * file and huetDirectory text into the current extraction. Nested elements rely on the order of
 * the document: range, file and huetDirectory write to whichever extraction was opened last, and
 * the defaults only reach extraction elements that come after the root.
 */
package org.torneren.huet;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Extractions extends DefaultHandler implements SAXParserHandler
{
	Locator locator;
	/**
	 * Names of the currently open elements, outermost first; buildPath joins them into buffer
	 * keys.
	 */
	ArrayList<String> pathStack = new ArrayList<String>();
	/**
	 * One buffer per element path, not per element, so every file element of every extraction
	 * shares one buffer.
	 */
	Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	private Hashtable<String, Extraction> extractions = new Hashtable<String, Extraction>();
	private String defaultDirectory;

	private	String		defaultDisplayEncoding	= "roman";
	private	String	 	defaultInputEncoding 	= "SL";		
	private	String 		defaultInflectionFormat	= "SL";	
	private int 		defaultNumSolutions		= 0;
	private String		defaultRemoveRE			= "";
	
	private Extraction currentExtraction;
	private Range currentRange;
		
	
	public Extractions( String fileName )throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		SAXParser saxParser = factory.newSAXParser();
		
		try {
			saxParser.parse( new File( fileName ), this );
		}
		catch( Exception ex ) {
			throw ex;
		}
	}
	
	public Extraction getExtraction( String name ) throws Exception
	{
		Extraction	extraction = extractions.get( name );
		if ( extraction != null ) {
			return extractions.get( name );
		}

		throw new Exception( String.format( "Unknown extraction: %s", name ) );
	}	
	
	private void push( String qName )
	{
		pathStack.add( qName );
	}
	
	/**
	 * Returns null instead of throwing when the stack is empty.
	 */
	private String pop()
	{
		int last = pathStack.size()-1;
		String top = null;
		
		if ( last >= 0 ) {
			top = pathStack.get( last );
			pathStack.remove( last );
		}
		
		return top;
	}
	
	private String peek()
	{
		int last = pathStack.size()-1;
		String top = null;
		
		if ( last >= 0 ) {
			top = pathStack.get( last );
		}
		
		return top;
	}
	
	/**
	 * Joins the open element names with dots; for example, an open extractions, then extraction,
	 * then file gives "extractions.extraction.file".
	 */
	private String buildPath()
	{
		StringBuilder sb = new StringBuilder();
		
		String delim = "";
		for ( String name : pathStack ) {
			sb.append( String.format( "%s%s", delim, name ) );
            delim =  ".";
		}
		
		return sb.toString();
	}

	private void displayError( String msg )
	{
		// Needs the locator from setDocumentLocator to give the line number.
		System.out.format( "Line %d: %s\n", locator.getLineNumber(), msg );
	}
	
	@Override
	public void warning( SAXParseException exception ) throws SAXException
	{
		// These handlers only print the message and don't rethrow.
		displayError( exception.getMessage() );
	}
	
	@Override
	public void error( SAXParseException exception ) throws SAXException
	{
		displayError( exception.getMessage() );
	}
	
	@Override
	public void fatalError( SAXParseException exception ) throws SAXException
	{
		displayError( exception.getMessage() );
	}
	
	@Override
	public void setDocumentLocator( Locator locator )
	{
		this.locator = locator;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
	}

	@Override
	public void endDocument() throws SAXException 
	{
	}
	
	@Override
	public void startPrefixMapping ( String prefix, String uri ) throws SAXException
	{
		return;
	}

	@Override
	public void endPrefixMapping ( String prefix ) throws SAXException
	{
		return;
	}
	
	@Override
	public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException 
	{
		push( qName );
		
		if ( qName.equals( "extractions" ) ) {
			defaultDirectory = atts.getValue( "dir" );
			
            String ns = atts.getValue( "numSolutions" );
            if ( ns != null ) {
                defaultNumSolutions = Integer.parseInt( ns );
            }
            
            String enc = atts.getValue( "displayEncoding" );
            if ( enc != null ) {
            	// Display and input encodings turn "SL" into "slp1", while inflectionFormat below
            	// goes the other way and turns "slp1" into "SL".
            	defaultDisplayEncoding = enc.equals( "SL" ) ? "slp1" : enc;
            }

            enc = atts.getValue( "inputEncoding" );
            if ( enc != null ) {
            	defaultInputEncoding = enc.equals( "SL" ) ? "slp1" : enc;
            }

            enc = atts.getValue( "inflectionFormat" );
            if ( enc != null ) {
            	defaultInflectionFormat = enc.equals( "slp1" ) ? "SL" : enc;
            }
            
            String remove = atts.getValue( "removere" );
            if ( remove != null ) {
            	defaultRemoveRE = remove;
            }
		}
		else if ( qName.equals( "extraction" ) ) {
            currentExtraction = new Extraction();
            
            String name = atts.getValue( "name" );
            // A later extraction with the same name replaces the earlier one, and a missing name
            // makes Hashtable.put throw NullPointerException.
            extractions.put( name, currentExtraction );
            
            String dir = atts.getValue( "dir" );
            if ( dir != null ) {
                currentExtraction.directory = dir;
            }
            else 
            	currentExtraction.directory = defaultDirectory;
            
            String ns = atts.getValue( "numSolutions" );
            if ( ns != null ) {
            	currentExtraction.numSolutions = Integer.parseInt( ns );
            }
            else 
            	currentExtraction.numSolutions = defaultNumSolutions;
            
            String enc = atts.getValue( "displayEncoding" );
            if ( enc != null ) {	
            	currentExtraction.displayEncoding = enc.equals( "SL" ) ? "slp1" : enc; 
            }
            else 
            	currentExtraction.displayEncoding = defaultDisplayEncoding;
            
            enc = atts.getValue( "inputEncoding" );
            if ( enc != null ) {
            	currentExtraction.inputEncoding = enc.equals( "SL" ) ? "slp1" : enc; 
            }
            else 
            	currentExtraction.inputEncoding = defaultInputEncoding;
            
            enc = atts.getValue( "inflectionFormat" );
            if ( enc != null ) {
            	currentExtraction.inflectionFormat = enc.equals( "slp1" ) ? "SL" : enc; 
            }
            else 
            	currentExtraction.inflectionFormat = defaultInflectionFormat;
            
            String remove = atts.getValue( "removere" );
            if ( remove != null ) {
            	currentExtraction.removeRE = remove; 
            }
            else 
            	currentExtraction.removeRE = defaultRemoveRE;
		}
        else if ( qName.equals( "range" ) ) {
        	currentRange = new Range();
        	currentExtraction.ranges.add( currentRange );
        	
        	String startLine = atts.getValue( "startline" );
        	if ( startLine != null ) {
        		// If startline is given, endline must be given and numeric too, or parseInt
        		// throws; without startline the range uses the start and end patterns instead.
        		String endLine = atts.getValue( "endline" );
        		currentRange.startLine = Integer.parseInt( startLine );
        		currentRange.endLine = Integer.parseInt( endLine );
        	}
        	else {
        		currentRange.reStart = atts.getValue( "startre" );
        		currentRange.reEnd = atts.getValue( "endre" );
        	}
        }
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException 
	{
		if ( qName.equals( "file" ) ) {
			String path = buildPath();
			StringBuilder sb = buffers.get( path );
			// The text is trimmed because the buffer also gathers whitespace and line breaks. The
			// shared buffer is then cleared so the next extraction's file text isn't added to this
			// one.
			currentExtraction.filename = sb == null ? "" : sb.toString().trim();
			if ( sb != null )
				sb.setLength( 0 );
		}
		else if ( qName.equals( "huetDirectory" ) ) {
			String path = buildPath();
			StringBuilder sb = buffers.get( path );
			// An empty or missing huetDirectory element leaves the extraction's value as it was.
			if ( sb != null && sb.length() > 0 ) {
				currentExtraction.huetDirectory = sb.toString().trim();
				sb.setLength( 0 );
			}
		}

		pop();
	}
	
    @Override
    public void characters( char[] ch, int start, int length )throws SAXException
    {
    	String path = buildPath();
        StringBuilder sb = buffers.get( path );
        if ( sb == null ) {
        	sb = new StringBuilder();
        	buffers.put( path, sb );
        }

        // SAX can deliver one text node in several chunks, so chunks are appended, not replaced.
        sb.append( new String( ch, start, length ) );
    }	
}
