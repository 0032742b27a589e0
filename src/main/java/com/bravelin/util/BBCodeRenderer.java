package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.SafeHtml;
import net.jforum.util.bbcode.BBCode;
import net.jforum.util.bbcode.BBCodeHandler;

import org.apache.log4j.Logger;

/**
 * Base class for rendering BBCode-annotated text, driven by a BBCode configuration file.
 */
public abstract class BBCodeRenderer
{
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeRenderer.class);

	private BBCodeHandler _bbCollection;

	/**
	 * Returns the BBCode configuration file to use.  Defaults to "bb_config_text.xml".
	 * @return the name of the configuration file to use.
	 */
	protected String configFilename()
	{
		return "bb_config_text.xml";
	}

	/**
	 * Returns true if safe tag checking is necessary, false otherwise.  Defaults to false.
	 * 
	 * @return whether or not safe tag checking is required
	 * @see #safeTags()
	 */
	protected boolean isSafeTagCheckingRequired() { return false; }

	/**
	 * Returns the list of "safe" tags, ie. HTML tags the user is allowed to use.
	 * 
	 * @return the list of "safe" tags
	 * @see #isSafeTagCheckingRequired()
	 */
	protected String safeTags() { return ""; }

	/**
	 * Loads the BBCode configuration named by {@link #configFilename()}.
	 */
	public BBCodeRenderer() throws Exception
	{
		// The configuration is read once, here, through the running application's resource
		// manager. The overridable configFilename() is called from this base constructor, before a
		// subclass's own fields are initialised.
		InputStream bbCodeConfigXml = WOApplication.application().
			resourceManager().inputStreamForResourceNamed( configFilename(), null, null );
				
		_bbCollection = BBCodeHandler.parse( bbCodeConfigXml );
	}

	private WordBreakerFormatter _wordBreakerFormatter = new WordBreakerFormatter(60, 60, true, " " );

	/**
	 * Main rendering function.  Given a String of BBCode-annotated text,
	 * converts it to a front-end format (typically HTML)
	 * 
	 * @param bbCodeStr the BBCode-annotated text
	 * @return a String representing <code>bbCodeStr</code> rendered in a front-end context.
	 */
	public String render(String bbCodeStr)
	{
		// In test mode the configuration is reloaded on every call
		if ( AppProperties.isTestMode() )
			{
			try
				{
				// Test mode reloads the configuration on every render, so edits to it show without
				// a restart. A failed reload aborts the render with an unchecked exception.
				InputStream xmlConfig = WOApplication.application().resourceManager().
					inputStreamForResourceNamed( configFilename(), null, null );
					
				_bbCollection = BBCodeHandler.parse( xmlConfig );
					
				}
			catch ( Exception e )
				{
				throw new RuntimeException( "INTERNAL ERROR:" + e, e );
				}
			}

		// A null input yields an empty string, not null, and skips postProcess.
		String html = "";

		if ( bbCodeStr != null )
			{
			html = bbCodeStr;

			if ( isSafeTagCheckingRequired() )
    			{
    			// The user's own HTML is filtered against safeTags() before any BBCode becomes
    			// HTML. Markup that the BBCodes produce later is not touched by this step.
    			html = SafeHtml.makeSafe( html, safeTags() );

    			try
        			{
        			html = SafeHtml.foilMasqueradingAuthorizedAttrs( html );
        			}
    			catch ( Exception e )
        			{
        			_logger.error( e, e );
        			throw new RuntimeException( "INTERNAL ERROR: " + e, e );
        			}
    			}

			// Code blocks are swapped for markers, with their contents held in tmpList, so the
			// always-process rules cannot alter them. They are restored before processText, so the
			// tag list does see them.
			Vector tmpList = new Vector();

			// Preserve code block

			html = SafeHtml.replaceCodeTagsWithMarker( html, tmpList );

			// Process always process list
		
			html = alwaysProcess( html, _bbCollection.getAlwaysProcessList() );

			// Restore code block

			html = SafeHtml.replaceMarkersWithCodeTagSnippets( html, tmpList );

			// Process tag list

			html = processText( html );

			if ( isSafeTagCheckingRequired() )
    			{
    			// This pass works on the converted HTML. The unfoil step reverses the foil step
    			// applied before conversion, so the two stay paired.
    			html = SafeHtml.avoidJavascript( html, safeTags() );

    			try
        			{
        			html = SafeHtml.activateAuthorizedAttrs( html );
        			html = SafeHtml.unfoilMasqueradingAuthorizedAttrs( html );
        			}
    			catch ( Exception e )
        			{
        			_logger.error( e, e );
        			throw new RuntimeException( "INTERNAL ERROR: " + e, e );
        			}
    			}

			html = postProcess( html );
			}

		_logger.debug( "BBCodeRenderer.render(): html = " + html );

		return html;
	}

	/**
	 * Hook for additional processing on the rendered snippet.  The default
	 * implementation returns the text unchanged.
	 * 
	 * @param text the text after it has been converted to its initial HTML representation.
	 * 
	 * @return the post-processed text, typically HTML
	 * 
	 * @see #processText(String)
	 */
	protected String postProcess( String text )
	{
		return text;
	}

	private String alwaysProcess( String text, Collection bbList )
	{
		Iterator iter = bbList.iterator();

		while (iter.hasNext())
			{
			BBCode bb = (BBCode) iter.next();
			// Rules run in collection order, each on the output of the previous one. Both pattern
			// and replacement follow replaceAll rules, including $n group references.
			text = text.replaceAll( bb.getRegex(), bb.getReplace() );
			}

		return text;
	}

	/**
	 * Applies each configured BBCode to the text, dispatching quote, list, google
	 * and code tags to their dedicated methods and all others to
	 * {@link #processBBCode(BBCode, String)}.  Only runs when the text contains
	 * both '[' and ']'.
	 * 
	 * @param text the input text
	 * @return the transformed text, or null if <code>text</code> is null
	 */
	public String processText( String text )
	{
		if ( text == null )
		{
			return null;
		}

		// Text lacking either '[' or ']' skips every rule and is returned unchanged.
		if ( text.indexOf( '[' ) > -1 && text.indexOf( ']' ) > -1 )
		{
			Iterator tmpIter = _bbCollection.getBbList().iterator();
			while ( tmpIter.hasNext() )
			{
				BBCode bb = ( BBCode ) tmpIter.next();
				// Tag names must match exactly. The order of getBbList() decides the order in
				// which tags are converted.
				if ( bb.getTagName().equals( "openQuote" ) ||
						  bb.getTagName().equals( "openSimpleQuote" ) )
				{
					text = processOpenQuote( bb, text );
				}
				else if ( bb.getTagName().equals( "closeQuote" ) )
				{
					text = processCloseQuote( bb, text );
				}
				else if ( bb.getTagName().equals( "list" ) )
				{
					text = processList( bb, text );
				}
				else if ( bb.getTagName().equals( "google" ) )
				{
					text = processGoogle( bb, text );
				}
				else if ( bb.getTagName().equals( "code" ) )
				{
					text = processCode( bb, text );
				}
				else
				{
					text = processBBCode( bb, text );
				}
			}
		}
		return text;
	}

	/**
	 * Replaces all matches of the BBCode's regular expression with its replacement.
	 */
	protected String processBBCode( BBCode bb, String text )
	{
		return text.replaceAll( bb.getRegex(), bb.getReplace() );
	}

	/**
	 * Replaces matches of the BBCode's regular expression one at a time.
	 */
	protected String basicBBCodeReplace( BBCode bb, String text )
	{
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		
		// The loop runs once per match in the text as passed in. Each pass replaces the first
		// match in the current text.
		while ( m.find() )
			text = text.replaceFirst( bb.getRegex(), bb.getReplace() );

		return text;
	}

	/**
	 * Replaces each opening quote tag with its replacement, surrounded by newlines.
	 */
	protected String processOpenQuote( BBCode bb, String text )
	{
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		while ( m.find() )
		{
			// Each replacement is wrapped in newlines. The number of replacements equals the
			// number of matches in the text as passed in.
			text = text.replaceFirst( bb.getRegex(), "\n" + bb.getReplace() + "\n" );
		}
		return text;
	}

	protected String processCloseQuote( BBCode bb, String text )
	{
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		while ( m.find() )
		{
			text = text.replaceFirst( bb.getRegex(), "\n" + bb.getReplace() + "\n" );
		}
		return text;
	}

	protected String processList( BBCode bb, String text )
	{
		// Each pass rewrites one match and then restarts the matcher on the new text, so offsets
		// stay valid. The rewritten contents must no longer match the regex, or the loop never
		// ends.
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		StringBuffer sb = new StringBuffer( text );
		while ( m.find() )
		{
			String type = m.group( 1 );
			String contents = m.group( 2 );
			if ( MDSUtils.isEmptyOrNullString(type) || 
					type.length() > 1 || "1aAiI".indexOf( type ) == -1)
			{
				type = "*";
			}
			// A list without [*] becomes a single item: "x" becomes " * x". Otherwise "[*]a[*]b"
			// becomes " * a * b".
			if ( contents.indexOf( "[*]" ) == -1 )
			{
				contents = " * " + contents;
			}
			else
			{
				contents = contents.replaceAll("\\[\\*\\]", " * " );
			}
			sb.replace( m.start(), m.end(), contents );
			text = sb.toString();
			m = p.matcher( text );
		}
		return text;
	}
	
	protected String processGoogle( BBCode bb, String text )
	{
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		StringBuffer sb = new StringBuffer( text );
		while ( m.find() )
		{
			String contents = m.group( 1 );
			// The search term is URL-encoded before substitution. Only the first "$1" in the
			// replacement is filled.
			contents = MDSUtils.urlEncode( contents );
			StringBuffer replace = new StringBuffer( bb.getReplace() );
			int index = replace.indexOf( "$1" );
			if ( index > -1 )
			{
				replace.replace( index, index+2, contents );
			}
			
			// The splice runs from the first literal "[google]" through the next "[/google]", not
			// from the regex match bounds. For "a[google]x[/google]", index is 1 and lastIndex is
			// 10 + 9 = 19.
			index = sb.indexOf( "[google]" );
			int lastIndex = sb.indexOf( "[/google]", index ) 
				+ "[/google]".length();
			
			if ( lastIndex > index )
			{
				sb.replace( index, lastIndex, replace.toString() );
				text = sb.toString();
			}
			m = p.matcher( text );
		}
		return text;
	}

	protected String processCode( BBCode bb, String text )
	{
		Pattern p = Pattern.compile( bb.getRegex() );
		Matcher m = p.matcher( text );
		StringBuffer sb = new StringBuffer( text );
		while ( m.find() )
		{
			String contents = m.group( 1 );
			StringBuffer replace = new StringBuffer( bb.getReplace() );
			int index = replace.indexOf( "$1" );
			if ( index > -1 )
			{
				replace.replace( index, index+2, contents );
			}
			
			// This is the same splice as processGoogle, using "[code]" and "[/code]" (length 7).
			// Here the captured contents go in without encoding.
			index = sb.indexOf( "[code]" );
			int lastIndex = sb.indexOf( "[/code]", index ) 
				+ "[/code]".length();
			
			if ( lastIndex > index )
			{
				sb.replace( index, lastIndex, replace.toString() );
				text = sb.toString();
			}
			m = p.matcher( text );
		}
		return text;
	}


}
