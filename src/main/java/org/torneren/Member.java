/*
 * A named member of a buffer, configured from XML or SAX attributes, that collects FSM entries and
 * runs action codes when an entry arrives. performActions runs the parsed actions in order, which
 * can append or clear buffers, mark the buffer ready, initialize another buffer or set an error
 * mark through the buffer's effective manager. It then calls addFSMEntry if no action did so.
 * addFSMEntry resolves an optional map target once, records in the manager whether a non-dependant
 * entry has been seen, and stores the entry on the target member. makeString joins the targets of
 * the entries not marked removed.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Member {
    public String  id;
    public boolean required;
    public String  init;
    public String  map;
    /**
     * Resolved from map by the first addFSMEntry with a non-empty target; map is then set to null.
     */
    public Member  mappedTo;   // direct mapping
    public ArrayList<FSMEntry>  fsmEntry = new ArrayList<>();

    // specifies what happens to all states that match this
    public ActionType[] actions;
    public Buffer buffer;   // the buffer (finite state machine) that can deliver this member as a state

    // private variables
    private Buffer initbuffer;  // keep a temp copy of the initbuffer so we don't have to look it up all the time
    private boolean error = false;
    /**
     * performActions clears this and addFSMEntry sets it, which tells performActions whether an
     * action already added the entry.
     */
    private boolean entryAdded = false; // true if an FSM entry was added by a performation of an action

    // Used for string building
    StringBuilder sb = new StringBuilder();

    /**
     * Counts entries stored through this member, including those stored on mappedTo;
     * removeFSMEntry resets it to the list size and clearEntries to zero.
     */
    int count ;   // optimization kept here

    public Member(Buffer buffer, XML doc ) throws Exception {
        this.id = doc.getAttribute("id");
        this.init = doc.getOptionalAttribute("init",null);
        this.map = doc.getOptionalAttribute("map",null);
        // Only "y", in either case, makes the member required.
        boolean required = doc.getOptionalAttribute("required","n").toLowerCase().equals("y");
        this.required = required;
	    String action = doc.getOptionalAttribute("action",null);
        if (action != null) actions = parseActions(action);
        this.buffer = buffer;
    }

    public Member(Buffer buffer, Attributes atts) throws SAXException {
        this.id = atts.getValue("id");
        this.init = atts.getValue("init");
        this.map = atts.getValue("map");
        String value = atts.getValue("required");
        if (value == null) required = false;
        else               required = value.toLowerCase().equals("y");

        // resolve actions
        value = atts.getValue("action");
        if (value != null) {
            try {
                actions = parseActions(value);
            } catch (Exception ex) {
                // Parse errors are rethrown as SAXException with the same message.
                throw new SAXException(ex.getMessage());
            }
        }
        this.buffer = buffer;
    }


    public void addFSMEntry(FSMEntry fe) throws Exception {
        // Set before the empty-target check, so an entry with an empty target counts as added and
        // is not added again by performActions.
        entryAdded = true;

        if (fe.target.length() == 0)  return;

        if (map != null && mappedTo == null) {
            mappedTo = buffer.bufferManager.getEffectiveManager().getMember(map);  // target Member which must exist
            // Throws if map names no member of the effective manager.
            if (mappedTo == null) throw new Exception( String.format("Member %s does not exists",map));
            map = null;  // only do this search once
        }

        Member targetMember = this;
        if (mappedTo != null) targetMember = mappedTo;


        // Set the flag if we see a non-dependant token; a dependant token seen before
        // any base was found flags an error
        //
        if (!fe.dependant) {
            buffer.bufferManager.getEffectiveManager().setBaseFound(true);
        } else if (!buffer.bufferManager.getEffectiveManager().getBaseFound()) {
            buffer.bufferManager.getEffectiveManager().setError(true);
        }

        // A zero width entry that is already present in the target member is not added again
        if (fe.target.length() > 0) {
            // Found through FSMEntry's equals; a zero-width duplicate is dropped with a warning,
            // while other duplicates are stored again.
            if (fe.zeroWidth && targetMember.fsmEntry.contains(fe)) {
                System.out.format("Warning duplicate %s not transcoded\n",TextFormatter.charToSlashU(fe.edge));
            } else {
                ++count;
                targetMember.fsmEntry.add(fe);
            }
        }
    }

    public boolean removeFSMEntry( FSMEntry fe ) {
        // Matches by identity and returns right after removing, so the loop never continues over
        // the changed list.
        for (FSMEntry fse : fsmEntry) {
            if (fse == fe) {
                fsmEntry.remove(fe);
                count = fsmEntry.size();
                return true;
            }
        }
        return false;
    }
    // Returns the number of entries that are not marked as removed
    //
    public int getEntryCount () {
        int cnt = 0;
        for (FSMEntry fe : fsmEntry) {
            if (!fe.removed) ++cnt;
        }
        return cnt;
    }




    public void clearEntries() {
        count = 0;
        // Also clears the removed flag on the buffer's initfse.
        if (buffer.initfse != null) {
            buffer.initfse.removed = false; 
        }
        fsmEntry.clear();
    }


    public String makeString() {
        sb.setLength(0);
        for (FSMEntry fe : fsmEntry) {
            // An entry's mappedTo target takes the place of its own, e.g. targets "k" and "a" with
            // the second removed give "k".
            if (!fe.removed) {
                if (fe.mappedTo != null) {
                    sb.append(fe.mappedTo.target);
                } else {
                    sb.append(fe.target);
                }
            }

        }
        return sb.toString();
    }

    public void register(Hashtable<String,Member> h) {
        // A member with the same id replaces the earlier one.
        h.put(id,this);
    }


    public static ActionType [] parseActions(String action) throws Exception {
        // Codes are split on commas and must match exactly, e.g. "!,|" gives APPEND_BUFFER then
        // SET_BUFFER_READY; " |" or an empty string throws.
        String [] parts = action.split(",");
        ActionType [] result = new ActionType[parts.length];
        int i = 0;
        for (String command : parts) {
            if (command.equals("!")) {
                result[i++] = ActionType.APPEND_BUFFER;
            } else if (command.equals("!!")) {
                result[i++] = ActionType.APPEND_BUFFER_2;
            } else if (command.equals("?")) {
                result[i++] = ActionType.APPEND_BUFFER_CONDITIONAL;
            } else if (command.equals("|")) {
                result[i++] = ActionType.SET_BUFFER_READY;
            } else if (command.equals("-")) {
                result[i++] = ActionType.CLEAR_BUFFER;
            } else if (command.equals("x")) {
                result[i++] = ActionType.ERROR;
            } else if (command.equals("^")) {
                result[i++] = ActionType.INITIALIZE;
            }
            else {
                throw new Exception( String.format("Unknown command: %s",command));
            }
        }
        return result;
    }

    // fse must always be passed in
    void performActions(FSMEntry fe) throws Exception {
        // Now perform the action associated with this argument
        entryAdded = false; // set again by any action that adds the entry
        for (ActionType at : actions) {
            switch (at) {
                case APPEND_BUFFER:
                    // Call the appendBuffers on the Effective Buffer Manager
                    buffer.bufferManager.getEffectiveManager().appendBuffers(false);
                    addFSMEntry(fe);
                    break;
                // Appends the buffers both before and after adding the entry.
                case APPEND_BUFFER_2:
                    buffer.bufferManager.getEffectiveManager().appendBuffers(false);
                    addFSMEntry(fe);
                    buffer.bufferManager.getEffectiveManager().appendBuffers(false);
                    break;
                case APPEND_BUFFER_CONDITIONAL:
                    buffer.bufferManager.getEffectiveManager().appendBuffers(true);
                    addFSMEntry(fe);
                    break;
                case SET_BUFFER_READY:
                    buffer.bufferManager.getEffectiveManager().setBufferReady(true);
                    break;
                case CLEAR_BUFFER:
                    buffer.clearDefaultMember();
                    buffer.bufferManager.getEffectiveManager().setBufferReady(false);
                    break;
                case INITIALIZE:
                    // The init buffer is looked up by name once and then cached.
                    if (initbuffer == null) initbuffer = buffer.bufferManager.getEffectiveManager().getBuffer(init);
                    if (initbuffer == null) throw new Exception(String.format("init buffer %s not found",init));
                    initbuffer.initialize();
                    break;
                case ERROR:
                    // Error checking is off while the entry is added between two buffer appends,
                    // and the error mark is set after checking is switched back on.
                    buffer.bufferManager.getEffectiveManager().setCheckForErrors(false);
                    buffer.bufferManager.getEffectiveManager().appendBuffers(false);
                    addFSMEntry(fe);
                    buffer.bufferManager.getEffectiveManager().appendBuffers(false);
                    buffer.bufferManager.getEffectiveManager().setCheckForErrors(true);
                    buffer.bufferManager.getEffectiveManager().setErrorMark();
                    break;
            }
        }
        // An entry that no action added is appended here.
        if (!entryAdded) addFSMEntry(fe); // by default append the entry if we havent performed an explicit action
    }

    @Override
    public String toString() {
       StringBuilder _sb = new StringBuilder();
       _sb.append(String.format("id:%s\n",id));
       if (actions == null) {
           _sb.append("\tno actions\n");
       } else {
           _sb.append("\tactions: ");
           String delim = "";
           for (ActionType action : actions) {
               _sb.append( String.format("%s%s",delim,action.toString()));
               delim = ", ";
           }
           _sb.append("\n");
       }
       
       if (fsmEntry.size() == 0) {
           _sb.append("\tno characters\n");
       } else {
           _sb.append("\tmatch characters:\n");
           for (FSMEntry fse : fsmEntry) {
               _sb.append(String.format("\tedge:%s, target:%s\n",fse.edge,fse.target));
           }
       }
       return _sb.toString();
    }
}
