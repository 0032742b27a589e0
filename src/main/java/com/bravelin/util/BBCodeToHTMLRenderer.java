package com.bravelin.util;

/**
 * Renders BBCode as HTML, with the rules of "bb_config.xml". The user's own HTML is kept only for
 * the tags of {@link #safeTags()}, without attributes that can run script.
 */
public class BBCodeToHTMLRenderer extends BBCodeRenderer
{
	public BBCodeToHTMLRenderer() throws Exception
	{
		super();
	}

	protected String configFilename()
	{
		return "bb_config.xml";
	}

	protected boolean isSafeTagCheckingRequired()
	{
		return true;
	}

	protected String safeTags()
	{
		return "a,b,big,blockquote,br,center,code,div,em,font,h1,h2,h3,h4,h5,h6,hr,i,img,li,ol,p,pre,s,small,span," +
			"strike,strong,sub,sup,table,tbody,td,th,thead,tr,tt,u,ul";
	}
}
