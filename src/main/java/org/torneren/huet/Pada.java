/*
 * Holds one surface word with its morph ids and candidate stems. Each new instance takes the next
 * value of a shared static counter as its offset, so repeated words stay distinct.
 */
package org.torneren.huet;

import java.util.ArrayList;

public class Pada {
    public String pada;  // surface word to be morphologically analyzed
    public String sandhi; // surface word after join
    public ArrayList<String> morphids = new ArrayList<String>();
    public ArrayList<Stem> stems = new ArrayList<Stem>();
    public int offset;
    public String key;
    public int id;

    public static int wordCount = 0;

    public Pada()
    {
        // Post-increment: with a fresh counter the first word gets offset 0, the next 1.
        this.offset = wordCount++;
    }
    public String getKey()
    {
        if (this.key == null)
             this.key = this.pada;
       return this.key;
    }
    public boolean equals(Object o){
        Pada pd = (Pada) o;
        return (pd.pada.equals(this.pada) && pd.offset == this.offset);
    }
}
