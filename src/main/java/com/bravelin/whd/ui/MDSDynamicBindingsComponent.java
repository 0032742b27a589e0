package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * For bindings named in the "dynamicBindings" list, {keypath} placeholders in String values are
 * resolved against the parent component.
 */
public class MDSDynamicBindingsComponent extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(MDSDynamicBindingsComponent.class);
	private NSArray _dynamicBindings;
	private static Pattern _pattern;

    public MDSDynamicBindingsComponent(WOContext context) {
        super(context);
    }

    
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Reset so the list of dynamic binding names is read again on each render.
		_dynamicBindings = null;
		super.appendToResponse(aResponse, aContext);
	}
	

	public NSArray dynamicBindings() {
		if (_dynamicBindings == null) {
			String dynamicBindingsStr = (String) super.valueForBinding("dynamicBindings");
			_dynamicBindings = MDSUtils.parseValuesFromDelimitedString(dynamicBindingsStr,null);
		}
		return _dynamicBindings;
	}
	
	public Object valueForBinding(String binding) {
		Object valueForBinding = super.valueForBinding(binding);
		try {
			// Only String values of listed bindings are substituted; all other values are returned
			// as they are.
			if (valueForBinding instanceof String &&  dynamicBindings().containsObject(binding)) {
				valueForBinding = MDSDynamicBindingsComponent.replaceKeyPathsInStringUsingComponent((String) valueForBinding,this.parent());
			}
		} catch (Exception e) {
			// On any failure fall back to the raw binding value.
			_logger.error(e, e);
			// On any failure the raw value is read again and returned.
			valueForBinding = super.valueForBinding(binding);
		}
		return valueForBinding;
	}	
	

	/**
	 * Replace a key or keypath within curly braces with the value of that keypath within component.  If the placeholder does not
	 * make up the whole string, the output will be a String with keypath values replacing the placeholders, kept together with the
	 * surrounding characters; otherwise the value itself is returned.
	 * Keypath values currently implemented as 
	 * <p><ul>
	 * <li><b>key</b> : the keypath spec used to obtain the value for substitution</li>
	 * <li><b>(i)</b> : Integer - a Boolean becomes 1 or 0, a String is parsed (0 if not a number or null)</li>
	 * <li><b>(b)</b> : Boolean - for a String TRUE if the value is "true", for a Number TRUE if non-zero, FALSE if null</li>
	 * <li><b>!</b> : toggle value - TRUE == FALSE, FALSE == TRUE, "0" == Integer(1), "1" == Integer(0).
	 * Written after (i) or (b) (ie "{(i)!key}"); the toggle is applied before the (i) or (b) conversion</li>
	 * </ul></p>
	 * @param str
	 * @param component
	 * @return the substituted String, or the single keypath value if the placeholder is the whole string
	 */
	public static Object replaceKeyPathsInStringUsingComponent(String str, WOComponent component) {
		// Compiled once and shared by all instances.
		if (_pattern == null) {
			try {
				// Group 1 is one optional leading whitespace char, group 2 is "(i)" or "(b)",
				// group 3 is "!", and group 4 is the trimmed keypath. The lazy match stops at the
				// first closing brace. For example, "Hi {name}" yields " ", null, "", "name".
				_pattern = Pattern.compile("(?i)(\\s?)\\{\\s*(\\([bi]\\))?(!?)\\s*(.*?)\\s*\\}");
			} catch (PatternSyntaxException e) {
				throw new RuntimeException("INTERNAL ERROR: " + e, e);
			}
		}
		Matcher matcher = _pattern.matcher(str);
		boolean hasSurroundingCharacters = false;
		String outputStr = "";
		Object object = str;
		int lastIdx = 0;
		while (matcher.find()) {
			String preceedingWhitespaceChar = matcher.group(1);
			boolean makeInteger = "(i)".equals(matcher.group(2));
			boolean makeBoolean = "(b)".equals(matcher.group(2));
			boolean negate = "!".equals(matcher.group(3));
			String prop = matcher.group(4);
			int startIdx = matcher.start();
			int endIdx = matcher.end();
			// A placeholder that does not span the whole string makes the result a String. For
			// example, "{(b)flag}" returns a Boolean, while "x {(b)flag}" returns a String.
			if (startIdx != 0 || endIdx != str.length()) {
				hasSurroundingCharacters = true;
			}
			outputStr += str.substring(lastIdx,startIdx);
			try {
				try {
					// A NullPointerException inside the keypath counts as a null value.
					object = component.valueForKeyPath(prop);
				} catch (NullPointerException e) {
					_logger.info("Null pointer while evaluating dynamic binding \"" + str + "\": " + e, e);
					object = null;
				}
				// NOT process - toggle value inverts makeInteger or makeBoolean if needed
				if (negate) {
					// a missing value is treated as FALSE
					if (object == null) {
						object = Boolean.FALSE;
					}
					if (object instanceof String || object instanceof Boolean) {
						if (Boolean.TRUE.toString().equals(object.toString())) {
							object = Boolean.FALSE;
						} else if (Boolean.FALSE.toString().equals(object.toString())) {
							object = Boolean.TRUE;
						}
					}
					if (object instanceof String || object instanceof Number) {
						// 0 becomes 1 and 1 becomes 0; other values are left as they are.
						if ("0".equals(object.toString())) {
							object = new Integer(1);
						} else if ("1".equals(object.toString())) {
							object = new Integer(0);
						}
					} 
				} 

				if (makeInteger) {
					// convert to Integer
					if (object == null) {
						object = new Integer(0);
					} 
					if (object instanceof Boolean) {
						object = ((Boolean) object).booleanValue() ? new Integer(1) : new Integer(0);
					} else if (object instanceof String) {
						try {
							// For example, "12" gives 12 and "abc" gives 0. Numbers pass through
							// unchanged.
							object = new Integer(Integer.parseInt((String) object));
						} catch (Exception e) {
							object = new Integer(0);
						}
					} 
				} else if (makeBoolean) {
					// convert to Boolean
					if (object == null) {
						object = Boolean.FALSE;
					}
					if (object instanceof String) {
						// Only the exact lower-case string "true" gives TRUE.
						if (Boolean.TRUE.toString().equals(object)) {
							object = Boolean.TRUE;
						} else {
							object = Boolean.FALSE; // ie any other string is converted to FALSE
						}
					} else if (object instanceof Number) {
						if ("0".equals(object.toString())) {
							object = Boolean.FALSE;
						} else {
							object = Boolean.TRUE; // ie any non-zero value is converted to TRUE
						}
					}
				} else if (object != null) {
					// convert to String
					object = object.toString();
				}
				// A null or empty value drops the placeholder together with its leading whitespace
				// char. For example, "a {x} b" with an empty x gives "a b".
				if (object == null || MDSUtils.isEmptyOrNullString(object.toString())) {
					//no output
				} else {
					outputStr += (preceedingWhitespaceChar + object);
				}
			} catch (Exception e) {
				_logger.error(e,e);
				// A failure puts this marker in place of the placeholder, and the remaining
				// placeholders are still processed.
				outputStr += "[invalid dynamic binding]";
			} 
			lastIdx = endIdx;
		}
		outputStr += str.substring(lastIdx,str.length());
		// With no placeholder at all, str itself is returned. A placeholder spanning the whole
		// string returns the last converted value, which may be null.
		return hasSurroundingCharacters ? outputStr : object;
	}
	
}
