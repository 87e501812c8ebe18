/*
 * Holds one solution's list of PadaStemRoot entries and relates them to collections shared across
 * solutions. collectPadaStemRoots adds unseen keys to a common list, and createIDs maps each entry
 * to a global 1-based id and numbers it in solution order. The static dups table records keys that
 * show up twice within one solution, and it is shared by all instances.
 */
package org.torneren.huet;

import java.util.ArrayList;
import java.util.Hashtable;

public class Solution
{
	int number;
	static Hashtable<String, Boolean> dups = new Hashtable<String, Boolean>();
	
	ArrayList<PadaStemRoot> wordstems = new ArrayList<PadaStemRoot>();

	public void collectPadaStemRoots( ArrayList<PadaStemRoot> padastemCollection )
	{
		// Each entry is matched by key with a linear scan; a matching entry is merged with the one
		// in the collection, and an unmatched one is added as a copy.
		for ( PadaStemRoot sourcePadaStem : wordstems ) {
			boolean padastemFound = false;
			for ( PadaStemRoot targetPadaStem : padastemCollection ) {
				if ( targetPadaStem.getKey().equals( sourcePadaStem.getKey() ) ) {
					padastemFound = true;
					sourcePadaStem.merge( targetPadaStem );
					break;
				}
			}
			if ( !padastemFound ) {
				padastemCollection.add( new PadaStemRoot( sourcePadaStem ) );
			}
		}
	}
	
	private String buildRowID( int id )
	{
		return String.format( "tr%d", id );
	}
	
	public void createIDs( ArrayList<IDInfo> idLists, Hashtable<String, PadaStemRoot> h )	
	{
    	// Slots are indexed by global id minus one, and 0 marks an id not yet seen in this
    	// solution.
    	IDInfo idinfo = new IDInfo( h.size() );
    	idLists.add( idinfo );
    	
    	int n=1;
		for ( PadaStemRoot psr : wordstems ) {
			PadaStemRoot cpsr = h.get( psr.getKey() );
			if ( cpsr != null ) {
				int j		= cpsr.id-1;
				int k 		= idinfo.padaStemRoot[j];
				// With global ids A=3 and B=1 in order A, B, slot 2 gets 1 and slot 0 gets 2; a
				// second A finds a nonzero slot and is added to dups, but its row tag is still
				// added.
				if ( k != 0 ) {
					String dup = Utils.convertToRoman( psr.getKey() );
					dups.put( dup, true );
				}
				else
					idinfo.padaStemRoot[j] = n++;
		
				idinfo.tags.add( buildRowID( cpsr.id ) );
			}
			else {				
				System.out.format( "%s not mapped\n", psr.getKey() );
				// An unmapped key ends the loop early, leaving this solution's IDInfo in idLists
				// only partly filled.
				return;
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for ( PadaStemRoot ws : wordstems ) {
			sb.append( ws.toString() );
			sb.append( "\n" );
		}

		return sb.toString();
	}
}
