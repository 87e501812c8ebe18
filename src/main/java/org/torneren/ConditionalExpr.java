/*
 * Holds a table of FSM entries keyed by string, plus the entries to use when the condition holds
 * and when it does not.
 */
package org.torneren;

import java.util.Hashtable;

public class ConditionalExpr {
	
	public Hashtable<String, FSMEntry> cond;
	
	public FSMEntry ifTrue;
	
	public FSMEntry ifFalse;
	
	public ConditionalExpr(Hashtable<String, FSMEntry> cond, FSMEntry ifTrue, FSMEntry ifFalse) {
		this.cond = cond;
		this.ifTrue = ifTrue;
		this.ifFalse = ifFalse;		
	}	
}
