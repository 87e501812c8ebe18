/*
 * Serializable manuscript description: an identifier, a directory name, and a prefix list that
 * starts empty.
 */
package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

public class ManuscriptInfo implements Serializable {
    public ManuscriptInfo(String id, String directoryName) {
        this.id = id;
        this.directoryName = directoryName;
    }
    public String id;           // unique ID for this manuscript
    public String directoryName; // manuscript directory
    public ArrayList<String> prefixes = new ArrayList<>();
}
