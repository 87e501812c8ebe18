/*
 * Pairs a flagged character with the target string it maps to.
 */
package org.torneren;

public class MapInfo
{
    public MapInfo( char flaggedChar, String target ) {
        this.flaggedChar = flaggedChar;
        this.target = target;
    }
    public char flaggedChar;
    public String target;
}
