/*
 * Serializable holder pairing a list of manuscript directory entries with per-line information.
 */
package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

public class TextStructure implements Serializable
{
  public ArrayList<ManuscriptInfo> manuscriptDirectories = new ArrayList<ManuscriptInfo>();
  public ArrayList<LineInfo> lineInfo;
}
