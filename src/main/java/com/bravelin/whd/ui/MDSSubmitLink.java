package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODynamicElement;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;

/**
 * Renders a hidden input, an opening tag, the template content and a closing tag. The first link
 * on a page also writes the shared submit script ahead of these.
 */
public class MDSSubmitLink extends WODynamicElement {

	/**
	 * 
	 * MDSSubmitLink displays its child elements as a link that submits the enclosing form and
	 * calls the action specified in the "action" binding. If the "useDiv" binding is true, a clickable
	 * div tag is output on the page. Otherwise, an anchor (&lt;a&gt;) tag is used.
	 * 
	 * <br><br>
	 * A hidden input is written next to the link. When the link is activated, a JavaScript function
	 * renames that input to the element ID of this link and submits the form, so that the action of
	 * this link is invoked on the following request.
	 *
	 * <br><br>The following variables are supported as bindings:
	 * (only "action" is required - others are optional)
	 * <dl>
	 *  <dt>action</dt><dd>The action for this component (not prefixed with "@")</dd>
	 *  <dt>confirmMessage</dt><dd>The message to display to the user in a JavaScript confirm() dialog when the containing div/href tag is activated</dd>
	 *  <dt>onclick</dt><dd>The JavaScript to execute when the containing div/href tag is activated, before the action is invoked.</dd>
	 *  <dt>useDiv</dt><dd>If true, use a div tag instead of an anchor tag</dd>
	 *  <dt>shiftAction</dt><dd>Action method to invoke when this is the default link, the enter key was pressed and shift is also depressed. Not prefixed with "@"</dd>
	 *  <dt>altAction</dt><dd>Action method to invoke when this is the default link, the enter key was pressed and ALT is also depressed. Not prefixed with "@"</dd>
	 *  <dt>altShiftAction</dt><dd>Action method to invoke when this is the default link, the enter key was pressed and ALT and SHIFT are both depressed</dd>
	 *  <dt>isDefault</dt><dd>Boolean declaring whether this link is the default for the form it's contained within. Used for automatic action invocation on enter key press.</dd>
	 *  <dt>title</dt><dd>The title of the div or href</dd>
	 * </dl>
	 *
	 */

	private static String ActionKey = "action";
	private static String ShiftActionKey = "shiftAction";
	private static String AltActionKey = "altAction";
	private static String AltShiftActionKey = "altShiftAction";
	private static String ConfirmMessageKey = "confirmMessage";
	private static String OnClickKey = "onclick";
	private static String UseDivKey = "useDiv";
	private static String IsDefaultKey = "isDefault";
	private static String TitleKey = "title";
	
	private WOAssociation _action, _shiftAction, _altAction, _altShiftAction, _confirmMessage, _onClick, _useDiv, _isDefault, _title;
	private WOElement _template;

	public MDSSubmitLink( String aName, NSDictionary associations, WOElement template ) {
		super( aName, associations, template );
		_action = (WOAssociation)associations.objectForKey( ActionKey);
		_shiftAction = (WOAssociation)associations.objectForKey( ShiftActionKey);
		_altAction = (WOAssociation)associations.objectForKey( AltActionKey);
		_altShiftAction = (WOAssociation)associations.objectForKey( AltShiftActionKey);
		_confirmMessage = (WOAssociation)associations.objectForKey( ConfirmMessageKey);
		_onClick = (WOAssociation)associations.objectForKey( OnClickKey);
		_useDiv = (WOAssociation)associations.objectForKey( UseDivKey);
		_isDefault = (WOAssociation)associations.objectForKey( IsDefaultKey);
		_title = (WOAssociation)associations.objectForKey( TitleKey);
		_template = template;

	}

	public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
		super.takeValuesFromRequest( aRequest, aContext );
	}

	/**
	 * Modifier actions apply only when this is the default link and enter was pressed. ALT plus
	 * SHIFT tries altShiftAction, then shiftAction, then altAction, then action; for example, both
	 * keys with only shiftAction bound runs shiftAction.
	 */
	private WOActionResults _actionResultsForComponent( WOComponent aComponent,boolean isDefault, boolean enterKeyPressed, boolean shiftKeyPressed, boolean altKeyPressed ) {
		WOAssociation woassociation = null;
		if (isDefault && enterKeyPressed) {
			if (shiftKeyPressed && altKeyPressed && (_altShiftAction != null))
				woassociation = _altShiftAction;
			else if (shiftKeyPressed && (_shiftAction != null))
				woassociation = _shiftAction;
			else if (altKeyPressed && (_altAction != null))
				woassociation = _altAction;
			else
				woassociation = _action;
		} else {
			woassociation = _action;
		}
		return (WOActionResults)woassociation.valueInComponent(aComponent);
	}
	
	public WOActionResults invokeAction( WORequest aRequest, WOContext aContext ) {
		WOActionResults aResult = null;
		WOComponent aComponent = aContext.component();
		// isDefault must evaluate to a Boolean or null; null counts as false.
		boolean isDefault = _isDefault == null ? false : Boolean.TRUE.equals( (Boolean)_isDefault.valueInComponent(      aComponent ) );
		// The key flags come from the context's user info; a missing entry or any non-Boolean
		// value counts as not pressed.
		boolean enterKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey("enterKeyPressed") );
		boolean shiftKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey("shiftKeyPressed") );
		boolean altKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey("altKeyPressed") );
		
		// if this is the default submit link and the enter key was pressed
		// then run the action. It might not be the current formval, but if the "enter" key handling
		// worked properly, either it is, or the page was bounced to an error page already (and thus
		// the correct one will be dispatched upon returning and clicking the default button)
		if (enterKeyPressed && ! isDefault) {
			// if enter key pressed and it's not the default submit link, we don't do anything to make sure that the selected submit link wasn't another one
			aResult = null;
		} else {
			boolean performAction = false;
			if (enterKeyPressed && isDefault) {
				// if default link and enter key was pressed, always do it
				performAction = true;
			} else {
				// if not default link, then only invoke action if it's the clicked one
				performAction = aRequest.formValueForKey( aContext.elementID() ) != null;
			}
			if ( performAction ) {
				// Marked before the action runs, even when no action binding exists.
				aContext._setActionInvoked( true );
				if (_action != null)
					aResult = _actionResultsForComponent( aComponent, isDefault, enterKeyPressed, shiftKeyPressed, altKeyPressed );
				// An unbound action or a null result keeps the user on the current page.
				if ( aResult == null )
					aResult = aContext.page();
			}
		}
		return aResult;
	}


	/**
	 * This is the JavaScript function that gets called when the enclosing div or anchor tag is clicked.
	 *
	 * This is written ONCE for each page, upon the first invocation of any MDSSubmitLink
	 * object. _sharedJavaScriptHasBeenWrittenFlag and _isFirstOfThisComponentTypeOnPage
	 * take care of ensuring that this is the first one.
	 */
	private String _sharedJavaScript() {
		String script = "<script language=\"JavaScript\">\n";
		// The flag goes into a script comment so that _isFirstOfThisComponentTypeOnPage finds it
		// in the response, and later links do not write the function again.
		script += "// " + _sharedJavaScriptHasBeenWrittenFlag + "\n";
		script += "function MDSSubmitLink_submitAction( form, elementId ) {\n";
		// The "MDSSubmitLink" prefix must match the hidden input name written in appendToResponse.
		script += "  var inputObj = form.elements[\"MDSSubmitLink\" + elementId];\n";
		// Renaming the input to the bare element ID makes the submitted form carry that ID as a
		// key, which invokeAction checks.
		script += "  inputObj.setAttribute( \"name\", elementId );\n";
		script += "  form.submit();\n";
		script += "  return false;";
		script += "}\n";
		
		script += "</script>\n";
		return script;
	}


	/** 
	 * If useDiv is true, generates text of the form
	 * "&lt;div onclick='javascript:[onClick];[submitCall]'&gt;
	 * 
	 * <br><br>Otherwise an anchor tag (&lt;a&gt;) is generated: "&lt;a href='javascript:[submitCall]' onClick='[onClick]'&gt;
	 * @param onClick - string containing the javascript that the developer wants executed when
	 * the tag is clicked. If null, ignored.
	 * @return the opening div or anchor tag
	 */
	private String _openTag( boolean useDiv, String onClick, String submitCall, WOContext context ) {
		String titleStr = _title == null ? "" : (String)_title.valueInComponent(context.component());
		if ( MDSUtils.isEmptyOrNullString(titleStr)) {
			titleStr = "";
		} else {
			// The title is escaped, but onclick text is inserted as given, so it must not contain
			// a double quote.
			titleStr = " title=\"" + _escapeHtmlAttribute( titleStr ) + "\" ";
		}
		
		String hrefPreText;
		if ( useDiv ) {
			String onClickStr = onClick == null ? "" : onClick;
			// In the div form the onclick text and the submit call share one handler, so an error
			// thrown by the onclick text prevents the submit.
			hrefPreText = "<div style=\"cursor: pointer; cursor: hand\" onclick=\"javascript:" + onClickStr + ";" + submitCall + "\"" + titleStr + ">";
		} else {
			String onClickStr = onClick == null ? "" : " onClick=\"" + onClick + "\"";
			// In the anchor form onclick runs as its own handler before the href is followed.
			hrefPreText = "<a href=\"javascript:" + submitCall + "\"" + onClickStr + titleStr + ">";
		}
		return hrefPreText;
	}

	private static String _escapeHtmlAttribute( String text ) {
		// Ampersands are replaced first so the entities made by later replacements are not escaped
		// twice; a"b becomes a&quot;b, not a&amp;quot;b.
		return text.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

	private String _closeTag( boolean useDiv ) {
		String closeTag;
		if ( useDiv ) {
			closeTag = "</div>";
		} else {
			closeTag = "</a>";
		}
		return closeTag;
	}


	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
		aContext.componentActionURL();
		// The script check runs before the template check, so a link without content still writes
		// the script.
		if ( _isFirstOfThisComponentTypeOnPage( aContext ) ) {
			aResponse._appendContentAsciiString( _sharedJavaScript() );
		}

		// Without a template, neither the hidden input nor the tag is written.
		if ( _template == null ) return;

		// get variables
		Boolean useDivObject = _useDiv == null ? Boolean.FALSE : (Boolean)_useDiv.valueInComponent( aContext.component() );
		// useDiv must evaluate to a Boolean when bound.
		boolean useDiv = useDivObject.booleanValue();

		String confirmMessage = _confirmMessage == null ? null : (String)_confirmMessage.valueInComponent( aContext.component() );
		// The confirm guards only the submit call, as in
		// if(confirm('Delete?'))MDSSubmitLink_submitAction(...). The message is escaped for the
		// single-quoted string.
		String confirmationStr = confirmMessage == null ? "" : "if(confirm('" + MDSUtils.escapeJavaScriptText( confirmMessage ) + "'))";
		String onClick = _onClick == null ? null : (String)_onClick.valueInComponent( aContext.component() );
		
		// the form is addressed by its position among the forms written so far
		String submitCall = confirmationStr + "MDSSubmitLink_submitAction(document.forms[" + _formCount(aContext) + "],'" + aContext.elementID() + "')";

		// hidden input that the submit function renames to this element's ID, so the clicked link can be recognized in invokeAction
		String inputText = "<input type=\"hidden\" name=\"" + "MDSSubmitLink" + aContext.elementID() + "\" value=\"DUMMY\">";
		aResponse._appendContentAsciiString( inputText ); 

		
		aResponse._appendContentAsciiString( _openTag( useDiv, onClick, submitCall, aContext ) );

		_template.appendToResponse( aResponse, aContext );

		aResponse._appendContentAsciiString( _closeTag( useDiv ) );
	}

	
	/**
	 * Counts "<form" case-insensitively in everything written so far and subtracts one, giving -1
	 * when no form has been opened. For example, "<form>…</form><FORM>" gives 1, so the call uses
	 * document.forms[1].
	 */
	private int _formCount( WOContext aContext ) {
		// find the index of the last <form> tag written to the response so far
		String contentString = aContext.response().contentString().toLowerCase();
		int formCount = -1;
		int nextFormIdx;
		do {
			nextFormIdx = contentString.indexOf( "<form" );

			// if found
			if (nextFormIdx != -1) {
				formCount++;

				// grab everything after the end of the "<form"
				contentString = contentString.substring( nextFormIdx + 5 );
			}
		} while (nextFormIdx != -1);
		
		return formCount;
	}
	
	private boolean _isFirstOfThisComponentTypeOnPage( WOContext aContext ) {
		// Searches the whole response written so far, so the result is per response, not per
		// component instance.
		return aContext.response().contentString().indexOf( _sharedJavaScriptHasBeenWrittenFlag ) == -1;
	}

	private static String _sharedJavaScriptHasBeenWrittenFlag = "__MDSSubmitLink_sharedJavaScript__";
	

}
