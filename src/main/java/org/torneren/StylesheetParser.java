/*
 * canHandle accepts any input. parse copies the text from the position startup returns to the end
 * PassThroughParser.skipGroup finds, when a cacher is given, and returns that end; the token
 * handlers do nothing.
 */
package org.torneren;

public class StylesheetParser extends Parser
{
	@Override
	public boolean canHandle(Cacher cacher,RTF2 rtf,int start)
	{
		return 	true;
	}

	@Override
	public int parse(Cacher cacher,RTF2 rtf,int start,ParseState ps)
		throws Exception
	{
		String s = rtf.getRTF();
		int n = startup(rtf,start,"PassThroughParser");
		int end = PassThroughParser.skipGroup(s,n);
		if (cacher != null) {
			cacher.cachedWrite(s.substring(n,end));
		}
		return end;
	}

	@Override
	public void handleToken(Token t,ParseState ps,StringBuffer accumulateBuffer)
		throws Exception
	{
	}

	@Override
	public void handleToken(Token t,ParseState ps)
		throws Exception
	{
	}
}
