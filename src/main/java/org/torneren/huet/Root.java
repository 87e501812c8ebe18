/*
 * Root with its lexid and link; the no-arg constructor sets all three to empty strings, and the
 * copy constructor copies each one.
 */
package org.torneren.huet;

public class Root
{
    public String lexid;
    public String root;
    public String rootLink;

    public Root()
    {
        this.lexid = "";
        this.root = "";
        this.rootLink = "";
    }
    public Root(Root r)
    {
        this.lexid = r.lexid;
        this.root = r.root;
        this.rootLink = r.rootLink;
    }
}
