/*
 * Tests whether a line opens or closes a range. When a start or end pattern is set, the test is a
 * regex search on the line text, and each Regex is built on first use and then reused. With no
 * pattern, only an exact match with the stored line number counts.
 */
package org.torneren.huet;

import org.torneren.Regex;

public class Range
{
    Regex regexStart;
    Regex regexEnd;

    String reStart;
    String reEnd;

    int startLine;
    int endLine;

    public boolean isStart(String line,int lineNumber)
    {
        boolean b = false;
        if (this.reStart != null)
        {
            if (this.regexStart == null)
                this.regexStart = new Regex("",reStart);

            this.regexStart.reset(line);
            b = this.regexStart.find();

        }
        else
            b = this.startLine == lineNumber;
        return b;
    }
    public boolean isEnd(String line,int lineNumber)
    {
        boolean b = false;
        if (this.reEnd != null)
        {
            if (this.regexEnd == null)
                this.regexEnd = new Regex("",this.reEnd);

            this.regexEnd.reset(line);
            b = this.regexEnd.find();

        }
        else
            b = this.endLine == lineNumber;
        return b;
    }
}
