package org.torneren;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single entry (edge) of the finite state machine of a transcoder.
 */

public class FSMEntry implements Comparator<FSMEntry> {
	public String id;
	/**
	 * Lookup key: "klass.target" or "klass.ligature" when derived, or "." for a mapped entry with
	 * a %-edge; "." is the only key allowed to repeat.
	 */
	public String key;
	/**
	 * Either literal input text or, when it starts with % and is longer than one character, a
	 * %-separated list of other entries' keys; resolveKeys replaces the latter with edges and sets
	 * this field to null.
	 */
	public String edge;
	/**
	 * Every concrete string the %-edge expands to, one per combination of the referenced entries'
	 * edges.
	 */
	public ArrayList<String> edges;
	public String ligature;
	/**
	 * Key of the entry this one maps to; cleared once it has been resolved
	 * into mappedTo.
	 */
	public String map;
	public String target;
	public ArrayList<FSMEntry> targets;
	public String klass;
	public MatchItem[] extension;
	public MatchItem[] context;
	public boolean dependant = false;
	public boolean zeroWidth = false;
	/**
	 * Set by resolveKeys from map; getEdges counts the edges of entries mapped to an entry as part
	 * of that entry's own edges.
	 */
	public FSMEntry mappedTo;
	public boolean removed = false;
	public String comment;
	public boolean swap = false;
	public boolean ignore = false;
	
	public FSMEntry() {
	}
	/**
	 * Copy constructor
	 */
	public FSMEntry(FSMEntry fe) {
		this.id = fe.id;
		this.key = fe.key;
		this.edge = fe.edge;
		this.map = fe.map;
		this.ligature = fe.ligature;
		this.target = fe.target;
		this.klass = fe.klass;
		this.extension = fe.extension;
		this.context = fe.context;
		this.dependant = fe.dependant;
		this.zeroWidth = fe.zeroWidth;
		this.comment = fe.comment;
		this.swap = fe.swap;
	}
	/**
	 * Only id is checked; every other argument may be null.
	 */
	public FSMEntry(String id, String edge, String map, String ligature, MatchItem[] extension, MatchItem[] context, String target, String klass, boolean dependant, boolean zeroWidth, String key, String comment, boolean swap) throws Exception {
		if (id == null) {
			 throw new Exception("id cannot be null in FSMEntry constructor");
		}
		this.id = id;
		this.edge = edge;
		this.map = map;
		this.ligature = ligature;
		this.extension = extension;
		this.context = context;
		this.target = target;
		this.klass = klass;
		this.dependant = dependant;
		this.zeroWidth = zeroWidth;
		this.key = key;
		this.comment = comment;
		this.swap = swap;
	}
	public void addLigatureComponent(FSMEntry fe) {
		if (targets == null)
			targets = new ArrayList<FSMEntry>();
		targets.add(fe);
	}
	/**
	 * Assumes edge is non-null.
	 */
	public void convertEdge() {
		if (this.edge.indexOf("\\u") != -1) {
			this.edge = fixup(this.edge);
		}
	}
	/**
	 * A null target becomes an empty string, which compare depends on because it reads
	 * target.length().
	 */
	public void convertTarget() {
		if (this.target != null) {
			if (this.target.indexOf("\\u") != -1) {
				this.target = fixup(this.target);
			}
		} else {
			this.target = "";
		}
	}
	// replaces \\uXXXX escapes by the characters they denote
	private static String fixup(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<s.length(); ) {
			Pattern p = Pattern.compile("^[\\\\]u([0-9a-fA-F]{4})");
			Matcher m = p.matcher(s.substring(i));
			if (m.find()) {
				String hex = m.group(1);
				sb.append((char) Integer.parseInt(hex, 16));
				i += 6;
			} else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Groups entries under the first character of each edge they can match. A literal edge is
	 * filed once. An expanded entry is filed under each distinct first character of its edges, and
	 * the identity check keeps it from appearing twice in one list when several expansions share a
	 * first character. Lists keep input order, and an empty edge throws.
	 */
	static Hashtable<Character,ArrayList<FSMEntry>> getCharOptions(FSMEntry[] fsmEntry) throws Exception {
		Hashtable<Character,ArrayList<FSMEntry>> charOptions = new Hashtable<Character,ArrayList<FSMEntry>>();
		ArrayList<FSMEntry> list;
		int linenum = 0;
		for (FSMEntry fe : fsmEntry) {
			if (fe.id.equals("272"))
				fe.id = "272";
			linenum++;
			list = null;
			if (fe.edge != null) {
				if (fe.edge.length() == 0) {
					throw new Exception("Edge is null");
				}
				if (!charOptions.containsKey(fe.edge.charAt(0))) {
					list = new ArrayList<FSMEntry>();
					charOptions.put(fe.edge.charAt(0), list);
				} else {
					list = charOptions.get(fe.edge.charAt(0));
				}
				list.add(fe);
			} else {
				char c;
				for (String s : fe.edges) {
					c = s.charAt(0);
					if (!charOptions.containsKey(c)) {
						list = new ArrayList<FSMEntry>();
						charOptions.put(c, list);
					} else {
						list = charOptions.get(c);
					}
					boolean duplicate = false;
					for (FSMEntry test : list) {
						if (test == fe) {
							duplicate = true;
							break;
						}
					}
					if (duplicate == false)
						list.add(fe);
				}
			}
		}
		
		return charOptions;
	}
	/**
	 * Assigns keys to the entries, resolves map references and edges made up
	 * of %-separated keys, and returns the table from key to entry.
	 */
	
	static Hashtable<String,FSMEntry> resolveKeys(FSMEntry[] fsmEntry) throws Exception {
		int iterations = 0;
		FSMEntry mapped;
		Hashtable<String,FSMEntry> h = new Hashtable<String,FSMEntry>();
		boolean done = false;
		// Each pass can only resolve entries whose dependencies already have keys, so up to one
		// pass per entry is allowed. A one-entry array still gets two passes: the first assigns
		// the key and the second confirms nothing is left.
		int maxIterations = fsmEntry.length;
		if (maxIterations == 1)
			maxIterations = 2;
		
		if (fsmEntry.length == 0)
			return h;
		 
		// Explicit keys go in first so that map and % references to them can resolve on the first
		// pass.
		for (FSMEntry fse : fsmEntry) {
			if (fse.key != null) {
				h.put(fse.key, fse);
			}
		}
		
		while (!done && ++iterations <= maxIterations) {
			done = true;
			for (FSMEntry fse : fsmEntry) {
				// An entry counts as unresolved while it has no key, so done is cleared even when
				// this pass made progress on it. Resolving a map assigns no key; the entry gets
				// one on a later pass through the edge branch, once map is null.
				if (fse.key == null) {
					if (fse.map != null) {
						mapped = h.get(fse.map);
						if (mapped != null) {
							fse.map = null;
							fse.mappedTo = mapped;
						}
					} else if (fse.ligature != null) {
						fse.key = String.format("%s.%s", fse.klass, fse.ligature);
						h.put(fse.key, fse);
					} else if (fse.edge != null) {
						processEdge(fse, h, fsmEntry);
					}
					done = false;
				}
			}
		}
		// Entries that already had a key may still carry a %-edge, which the main loop never
		// touches; they get one more resolution attempt here.
		if (done) {
			for (FSMEntry fse : fsmEntry) {
				if (edgeNeedsResolving(fse)) {
					processEdge(fse, h, fsmEntry);
					if (edgeNeedsResolving(fse)) {
						done = false;
						break;
					}
				}
			}			
		}
		
		if (!done) {
			System.out.println("The following entries could not be resolved");
			for (FSMEntry fse : fsmEntry) {
				if (fse.key == null) {
					System.out.format("id=%s ", fse.id);
					if (fse.map != null) {
						System.out.format("map %s not found\n", fse.map);
					} else if (fse.edge != null) {
						if (fse.edge.charAt(0) == '%') {
							System.out.format("edge %s not resolved\n", fse.edge);
						} else {
							System.out.println("unknown problem");
						}
					} else {
						System.out.println("unknown problem");
					}
				} else if (edgeNeedsResolving(fse)) {
					System.out.format("Edge not resolved: %s\n", fse.edge);
				}
			}
			throw new Exception("Could not resolve entries");
	    }
		System.out.format("Iterations required: %d\n", iterations);

		// check for duplicate keys
		boolean unique = true;
		// A later entry with the same key overwrote the earlier one in h, so any entry that is not
		// the stored value for its key is a duplicate; the message names the stored entry and this
		// one.
		for (FSMEntry fse : fsmEntry) {
			if (h.get(fse.key) != fse && fse.key.equals(".") == false) {
				System.out.format("id=%s and id=%s have the same key (%s)!\n", h.get(fse.key).id, fse.id, fse.key);
				unique = false;
			}
		}
		
		if (unique == false)
			throw new Exception("duplicate keys found.");
		
		return h;
	}
	/**
	 * A lone "%" is a literal edge, not a reference.
	 */
	private static boolean edgeNeedsResolving(FSMEntry fe) {
		return fe.edge != null && fe.edge.charAt(0) == '%' && fe.edge.length() > 1;
	}
	/**
	 * A literal edge keys the entry as klass.target. A %-edge is replaced by its expansions only
	 * when every referenced key resolves; otherwise nothing changes and the entry is retried on
	 * the next pass.
	 */
	private static void processEdge(FSMEntry fse, Hashtable<String,FSMEntry> h, FSMEntry[] fsmEntry) {
		if (fse.edge.charAt(0) != '%' || fse.edge.length() == 1) {
			fse.key = String.format("%s.%s", fse.klass, fse.target);
			h.put(fse.key, fse);
		} else {
			if (fse.edges == null) {
				ArrayList<String> resolved = resolve(fse.edge, fsmEntry, h);
				if (resolved != null) {
					if (fse.mappedTo == null)
						fse.key = String.format("%s.%s", fse.klass, fse.target);
					else
						fse.key = ".";
					fse.edges = resolved;
					fse.edge = null;
					h.put(fse.key, fse);
				}
			}
		}
	}
	/**
	 * Takes each run of non-% characters as a key and combines their edge lists in order. Example:
	 * "%K.a%V.i", where K.a has edges [x, y] and V.i has edges [p], yields [xp, yp]. Returns null
	 * if any key cannot be expanded yet.
	 */
	private static ArrayList<String> resolve(String s, FSMEntry[] fsmEntry, Hashtable<String,FSMEntry> h) {
		StringBuilder sb = new StringBuilder();
		int i;
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<ArrayList<String>> work = new ArrayList<ArrayList<String>>();
		ArrayList<String> keyEdges;
		String key;
		
		Regex re = new Regex(s,"([^%]+)");
		while (re.find()) {
			key = re.getGroup(1);
			keyEdges = getEdges(key, fsmEntry, h);
			if (keyEdges == null)
				return null;
			work.add(keyEdges);
		}
		if (work.size() > 0) {
			int len = work.size();
			int[] end = new int[len];
			int[] current = new int[len];
			// Starting the last position at -1 makes the first nextPermutation call produce the
			// all-zero combination.
			current[len-1] = -1;
			for (i=0; i<len; i++) {
				end[i] = work.get(i).size();
			}
			while (nextPermutation(current, end)) {
				sb.setLength(0);
				for (i=0; i<len; i++) {
					sb.append(work.get(i).get(current[i]));
				}
				result.add(sb.toString());
			}
		} else {
			// an edge of % signs alone names no key, and is reported as not resolved
			result = null;
		}
		return result;
	}
    /**
     * The "current" parameter is updated with the values for the next combination
     * 
     * @param   current     The current combination that you are interested in.
     * @param   end         The number of choices at each position of the combination.
     * 
     * @return  true when there are still combinations remaining, otherwise
     *          false to indicate the sequence is finished.
     */
    public static boolean nextPermutation( int[] current, int[] end )
    {
        boolean rc = true;

        // Works like an odometer: the last position advances fastest and wraps to 0, carrying into
        // the position before it. With end {2, 2}, successive calls give 00, 01, 10 and 11, and
        // then return false.
        for (int i = current.length - 1; i >= 0 && rc; i--)
        {
            current[i]++;

            if (current[i] != end[i])
            {
            	// valid
                return true;
            }
            else if (i == 0)
            {
            	// all permutations accounted for
                rc = false;
                break;
            }
            else
            {
                current[i] = 0;
            }
        }
        return false;
    }	
	/**
	 * Gathers, in array order, the edges of the entry under key plus those of every entry mapped
	 * to it. Returns null, meaning try again later, if the key is unknown, if any map in the array
	 * is still unresolved, or if a gathered entry still has an unexpanded %-edge.
	 */
	private static ArrayList<String> getEdges(String key, FSMEntry[] fsmEntry, Hashtable<String,FSMEntry> h) {
		ArrayList<String> edges = new ArrayList<String>();
		
		FSMEntry fe = h.get(key);
		if (fe == null)
			return null;
		
		ArrayList<FSMEntry> matches = new ArrayList<FSMEntry>();
		
		for (FSMEntry fse : fsmEntry) {
			if (fse.map != null && fse.mappedTo == null) {
				return null;
			}
			if (fse == fe || fse.mappedTo == fe) {
				matches.add(fse);
			}
		}
		
		int j;
		for (FSMEntry fse : matches) {
			if (fse.edges != null) {
				for (j=0; j<fse.edges.size(); j++) {
					edges.add(fse.edges.get(j));
				}
			} else if (fse.edge.charAt(0) != '%') {
				edges.add(fse.edge);
			} else {
				edges = null;
				break;
			}
		}
		
		return edges;
	}
	// orders by edge (ignoring case), then by target length
	public int compare(FSMEntry fe1, FSMEntry fe2) {
		if (fe1.edge.equals(fe2.edge) == false) {
			return fe1.edge.compareToIgnoreCase(fe2.edge);
		}
		if (fe1.target.length() != fe2.target.length())
			return fe1.target.length() - fe2.target.length();
		return 0;
	}
}
