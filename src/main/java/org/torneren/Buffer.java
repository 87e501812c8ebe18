/*
 * Builds a named buffer from a map definition, given as either DOM or SAX input. During
 * transliteration it collects Member text, renders that text through an optional Merge, and
 * validates the result. Members register into a shared lookup table, clearEntries resets them,
 * makeString concatenates their output, and getError then checks required members, the "?"
 * cardinality and the exists expression against that table. makeString must run before getError,
 * because it sets countAdjustment, which getError consumes and zeroes. initialize and
 * clearDefaultMember add, re-enable or mark removed the default FSM entry named by init, with
 * BufferManager supplying lookups and the shared error flags.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Defines a buffer.
 * 
 * Maintains a list of Members. The row in the transliteration
 * map typically defines exactly how the buffer is manipulated
 * so the semantics for each buffer can be very different
 * depending on the buffer defined in the row and the 
 * members added to the buffer for a specific occurrence.
 * 
 * Allows clients to clearEntries the buffer
 * in anticipation of collecting new entries.
 */
public class Buffer {
	
	/**
	 * Name of the default FSM entry; the constructors resolve it to initfse and throw if the
	 * manager does not know it.
	 */
	public String init;
		
	public FSMEntry initfse;
	
	public String card;
	
	public String existsString;
	
	/**
	 * Member names parsed from existsString; or tells getError whether any one name (true) or
	 * every name (false) must be present.
	 */
	public String[] exists;
	
	public boolean or = true;
	
	public ActionType[] actions;	
	
	public Merge merge;
	
	// pointer to all the buffers.
	public BufferManager bufferManager;
	
	/**
	 * Keep track of members of this buffer.
	 */
	public ArrayList<Member> members;
	
	/**
	 * Keyed by ErrorMessage.type, so a later message of the same type replaces an earlier one.
	 */
	public Hashtable<String, ErrorMessage> errorMessages = new Hashtable<>();
	
	public String name;
	
	/**
	 * Attributes are read first because init and merge are resolved through the manager. Each
	 * member and errorMessage child is pushed as the current node so its constructor reads
	 * relative to it, then popped to restore the parent context.
	 */
	public Buffer(BufferManager buffers, XML doc) throws Exception
	{		
		members = new ArrayList<Member>();
		bufferManager = buffers;	
		
		name = doc.getAttribute("name");
		
		init = doc.getOptionalAttribute("init", null);
		
		if (init != null) {
			initfse = buffers.getFSMEntry(init);
			if (initfse == null) {
				throw new Exception(String.format("buffer.init (%s) not found", init));
			}
		}
		
		card = doc.getOptionalAttribute("card", null);
		
		String s = doc.getOptionalAttribute("merge", null);
		if (s != null) {
			merge = buffers.getMerge(s);
		}
		
		s = doc.getOptionalAttribute("action", null);
		if (s != null) {
			actions = Member.parseActions(s);			
		}	
		
		existsString = doc.getOptionalValue("exists", null);		
		parseExistsString(existsString);
		
		NodeList nl = doc.getRelativeNodeList("member");
		int len = nl.getLength();
		for (int i=0; i<len; i++) {
			Node n = nl.item(i);
			doc.pushNode(n);
			Member m = new Member(this, doc);
			members.add(m);
			doc.popNode();
		}		
		
		nl = doc.getRelativeNodeList("errorMessage");
		len = nl.getLength();
		for (int i=0; i<len; i++) {
			doc.pushNode(nl.item(i));
			addErrorMessage(new ErrorMessage(doc));
			doc.popNode();
		}
	}
	
	/**
	 * Length change made by the last merge in makeString, computed as merged length minus raw
	 * length; getError adds it to the member count and then resets it.
	 */
	private int countAdjustment = 0;
	
	/**
	 * Concatenates pieces of exists text so they can be parsed once by
	 * parseAccumulatedExistsString; the first piece replaces the initial null.
	 */
	public void accumulateContent(String exists) {
		
		if (accumulatedExistsString == null) {
			accumulatedExistsString = exists;
		}
		else {
			accumulatedExistsString += exists;
		}
	}
	
	public void parseAccumulatedExistsString() {
		parseExistsString(accumulatedExistsString);
	}
	
	/**
	 * A "|" takes precedence, so "a|b&c" splits into "a" and "b&c" with or = true. "a&b" gives two
	 * names with or = false, and a single name counts as or. Null leaves exists and or unchanged.
	 */
	public void parseExistsString(String existsString)
	{
		if (existsString != null) {
			if (existsString.contains("|")) {
				exists = existsString.split("\\|");
				or = true;
			} else if (existsString.contains("&")) {
				exists = existsString.split("\\&");
				or = false;
			} else {
				exists = new String[1];
				exists[0] = existsString;
				or = true;
			}
		}
	}
	
	/**
	 * Sets up the same fields as the DOM constructor, but reads no member or errorMessage
	 * children, so members start empty and are filled through addMember and addErrorMessage.
	 * Failures from parseActions are rethrown as SAXException.
	 */
	public Buffer(BufferManager buffers, Attributes atts)  throws SAXException
	{		
		members = new ArrayList<Member>();
		bufferManager = buffers;
		
		name = atts.getValue("name");		
		
		init = atts.getValue("init");
		
		if (init != null) {
			initfse = buffers.getFSMEntry(init);
			if (initfse == null) {
				throw new SAXException(String.format("buffer.init (%s) not found", init));
			}
		}
		
		card = atts.getValue("card");
		
		String s = atts.getValue("merge");
		if (s != null) {
			merge = buffers.getMerge(s);					
		}
		
		s = atts.getValue("action");
		if (s != null) {
			try {
			actions = Member.parseActions(s);
			} catch(Exception e) {
				throw new SAXException(e.getMessage());
			}
		}		
		
		existsString = atts.getValue("exists");
		
		if (existsString != null) {
			if (existsString.contains("|")) {
				exists = existsString.split("\\|");
				or = true;
			} else if (existsString.contains("&")) {
				exists = existsString.split("\\&");
				or = false;
			} else {
				exists = new String[1];
				exists[0] = existsString;
				or = true;
			}
		}
	}
	
	public void addMember(Member member)
	{
		members.add(member);
	}
	
	public void addErrorMessage(ErrorMessage message)
	{
		errorMessages.put(message.type, message);
	}
	
	public void clearEntries()
	{			
		for (Member member : members) {
			member.clearEntries();
		}				
	}
	
	/**
	 * Reused across makeString calls and cleared at the start of each one.
	 */
	StringBuilder sb = new StringBuilder();
	
	public String makeString()
	{	
		sb.setLength(0);
		
		for (Member member : members){			
			sb.append(member.makeString());				
		}
		
		// Merging needs at least two characters. If the merged text changes length, for example
		// two characters merged into one giving countAdjustment -1, error checking is switched off
		// on the manager.
		if (merge != null && sb.length() > 1) {
			String s1 = merge.getMergedValue(sb.toString());
			if (s1 != null) {
				countAdjustment = s1.length() - sb.length();
				if (countAdjustment != 0) {
					bufferManager.setCheckForErrors(false);
				}
				return s1;							
			}
		}
		
		return sb.toString();		
	}	
	
	/**
	 * Each member adds itself to the shared name table h, which getError later uses to look up
	 * exists names.
	 */
	public void register(Hashtable<String, Member> h) {
		for (Member member : members){			
			member.register(h);				
		}
	}	
	
	private String accumulatedExistsString = null;
	
	public String getError(Hashtable<String, Member> h) 
	{					
		// Checks run only while the manager's flag is set; a length-changing merge in makeString
		// clears that flag.
		if (bufferManager.getCheckForErrors()) {
			boolean requiredSatisfied = true;
			// Starts from the merge adjustment and zeroes it, so the adjustment applies to one
			// check only.
			int count = countAdjustment;
			countAdjustment = 0;
			for (Member m : members) {				
				count += m.count;
				if (m.required && m.count == 0) {
					requiredSatisfied = false;
				}
			}
			// An empty buffer, with count 0, is accepted even when required members are missing.
			if (!requiredSatisfied && count > 0) {
				return String.format("no required member");
			}
			
			// With card "?", a count above 1 is an error; for example, two members counting 1 each
			// give count 2.
			if (card != null && card.equals("?") && count > 1) {
				return String.format("name buffer has %d characters. Must have exactly 1.", count);
			}

			if (exists != null && count > 0) {
				
					// "or" needs one present member, "and" needs all of them
					boolean found = !or;
					for (String s : exists) {
						Member m = h.get(s);
						// A name counts as present if its member has a nonzero count or still
						// holds FSM entries; a name that is not in h counts as absent.
						if (m != null && (m.count > 0 || m.fsmEntry.size() > 0)) {
							if (or) {
								found = true;
								break;
							}
						} else {
							if (!or) {
								found = false;
								break;
							}
						}
					}
					if (!found) {								
						return String.format("buffer %s does not satisfy %s", name, existsString);				
					}
				
			}		
		}
		// Null means no error, including whenever error checking is off.
		return null;
	}	
	
	/**
	 * When no member has entries, puts initfse back into the member of its klass: it is re-enabled
	 * if already listed and added otherwise. Expects init to have been set.
	 */
	public void initialize() throws Exception
	{
		int count = 0;
		for (Member m : members) {
			count += m.getEntryCount();
		}	
		if (count == 0) {
			Member member = bufferManager.getMember(initfse.klass);
			boolean found = false;
			for (FSMEntry fe : member.fsmEntry) {
				if (fe == initfse) {
					found = true;
					fe.removed = false;
					break;
				}
			}
			if (!found) {
				member.addFSMEntry(initfse);
				initfse.removed = false;
			}
		}
	}	
	
	/**
	 * Always marks initfse removed, after first scanning the member of initfse's klass for any
	 * other entry; throws when the buffer has no init.
	 */
	public void clearDefaultMember() throws Exception
	{
		if (initfse != null) {
			Member m = bufferManager.getMembers().get(initfse.klass);
			if (m != null) {
				boolean found = false;
				for (FSMEntry fe : m.fsmEntry) {
					if (fe != initfse) {
						found = true;
						break;
					}
				}
				if (found) {
					// The member holds an entry other than the
					// default one, which is flagged as an error.
					bufferManager.setError(true);
				}			
			}		
			initfse.removed = true;
		} else {
			throw new Exception("Buffer has no default member");
		}
	}
	
	/**
	 * One header line with the name, then one tab-indented line per member.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Buffer %s\n", name));
		for (Member m : members) {
			sb.append(String.format("\t%s\n", m.toString()));
		}
		return sb.toString();
	}

}
