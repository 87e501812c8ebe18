/*
 * Parses one line of text against an XML verse pattern, which supplies a regular expression, the
 * group numbers that hold book, chapter, verse, pada and text, and a list of replacement rules.
 * The constructor fills the public fields from the matched groups, or sets isError when the
 * expression finds nothing. Parsed instances can then be ordered with compare or compareNoPada,
 * and fixup applies the stored replacements to a line.
 */
package org.torneren.admin;

import java.util.ArrayList;

import org.torneren.Regex;
import org.torneren.XML;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerseInfo 
{       public int book=-1, chap=-1, verse=-1, pada=-1;     
        public String text=null;  
        /**
         * Start index in the line of the captured text group; stays 0 when there is no text.
         */
        public int textOffset = 0;  
        public boolean isError=false;
        public ArrayList<ReplacementInfo> replacementInfo = new ArrayList<ReplacementInfo>(); 
        
        
	public VerseInfo(String line, Node versePattern) throws Exception
	{  
            String pattern = XML.getOptionalValue( versePattern, "regexp", "");	         
            Node replacements = XML.getRelativeNode( versePattern, "replacements");
            if (replacements != null)
            {
                NodeList list  = XML.getRelativeNodeList( replacements,"replacement");
                for(int i=0; i < list.getLength(); i++)
                {  replacementInfo.add( new ReplacementInfo(list.item(i)));
                }
            }
            
            // Group numbers default to -1, meaning the pattern does not capture that field; a
            // non-numeric value makes parseInt throw.
            int bookGroup  = Integer.parseInt(XML.getOptionalNumber( versePattern, "book", "-1" )); // -1 = not defined
            int chapGroup  = Integer.parseInt( XML.getOptionalNumber( versePattern, "chapter", "-1"));  
            int verseGroup = Integer.parseInt( XML.getOptionalNumber( versePattern, "verse", "-1" ));
            int padaGroup  = Integer.parseInt( XML.getOptionalNumber( versePattern, "pada", "-1" )); 
            int textGroup  = Integer.parseInt( XML.getOptionalValue( versePattern, "text", "-1" ));        
                        
            Regex re = new Regex(line, pattern);
	  
            if (!re.find())
            {  this.isError = true;                 
            }
            else
            {  if (bookGroup  != -1) this.book  = parseInt( re.getGroup(bookGroup));            
               if (chapGroup  != -1) this.chap  = parseInt( re.getGroup(chapGroup));        
               if (verseGroup != -1) this.verse = parseInt( re.getGroup(verseGroup)); 
               if (padaGroup  != -1) this.pada  = parseInt( re.getGroup(padaGroup));
               if (textGroup != -1) 
               {  this.text  = re.getGroup(textGroup);  
                  // The offset is read only when the group matched, since a null group means it
                  // did not take part.
                  if (this.text != null) this.textOffset = re.getOffset(textGroup);
               }
            }     
	}

	
	/**
	 * Orders by book, then chapter, then verse, then pada; when only one side has a pada, that
	 * side sorts after, so 1.2.3 with no pada comes before 1.2.3 with pada 1.
	 */
	public int compare(VerseInfo vi)
	{   int rc = book-vi.book;
	
		if (rc==0) 
		{   rc=chap-vi.chap;
	                
			if (rc==0)
			{   rc=verse-vi.verse;
                           	   
				if (rc==0)
				{  if (pada != -1 && vi.pada != -1) rc=pada-vi.pada;
                                   else if (pada != -1) rc=1;
                                   else if (vi.pada != -1) rc=-1;
				}
			}
		}

		return rc;
	}
        
        public int compareNoPada(VerseInfo vi)
	{
            int rc = book-vi.book;
	
		if (rc==0) 
		{   rc=chap-vi.chap;
	                
			if (rc==0)
			{   rc=verse-vi.verse;		                
			}
		}
                
                return rc;
        }
        
	/**
	 * Replacements run in the order they appear in the pattern, each one on the output of the
	 * previous one.
	 */
	public String fixup( String line )
	{  for( ReplacementInfo ri : replacementInfo )
		{  line = Regex.replace( line,ri.source,ri.target);
		}
		return line;
	}
		
        /**
         * A null group did not match, so it maps to the -1 marker.
         */
        private int parseInt( String num )
        {  if (num==null) return -1;
                else return Integer.parseInt(num);
        }
        
        /**
         * Rebuilds the line up to the end of the captured text by joining everything before the
         * text offset with the text itself.
         */
        String prefix( String line )
        {  return line.substring(0,this.textOffset)+this.text;
        }
        
        /**
         * The book part is left out when undefined, so chapter 2 verse 5 gives "2.5"; pada is
         * never shown.
         */
        public String toString()
        {  if (book != -1) return String.format("%d.%d.%d",book,chap,verse);
           else return String.format("%d.%d",chap,verse);
        }
}
