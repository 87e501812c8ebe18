/*
 * Serializable record of one line's number, start and end offsets, and annotations.
 */
package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

public class LineInfo implements Serializable {
    public int lineno;
    public int start;
    public int end;
    // Could be multiple annotations on a line
    public ArrayList<Annotation> annotations = new ArrayList<>();
}
