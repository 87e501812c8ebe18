/*
 * Lists the buffer action kinds that Member.parseActions turns an action attribute into.
 */
package org.torneren;

public enum ActionType { 	 
	APPEND_BUFFER,
	APPEND_BUFFER_2,
	APPEND_BUFFER_CONDITIONAL,
	SET_BUFFER_READY,
	CLEAR_BUFFER,
	INITIALIZE,
	ERROR
	;
}
