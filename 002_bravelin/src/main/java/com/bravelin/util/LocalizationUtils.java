package com.bravelin.util;

import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LocalizationUtils {
	protected static Logger _logger = LoggerUtils.getLogger(LocalizationUtils.class);
    public static String HELP_MESSAGES_FILE_NAME = "HelpMessages";
    public static String LABELS_BASE_NAME = "labels.Labels";
    public static String CUSTOM_LABELS_BASE_NAME = "labels.CustomLabels";
    public static String HELP_MESSAGES_BASE_NAME = "labels." + HELP_MESSAGES_FILE_NAME;

    /**
     * Keyed by locale.toString(), for example "en_US". Only the default and the available locales
     * are cached.
     */
    private static NSMutableDictionary _translationDictionaries = new NSMutableDictionary();
    
    /**
     * Built once from the default locale at the first call. A later change of the default locale
     * is not reflected.
     */
    public static NSDictionary _defaultTranslationDictionary = null;

    public static NSDictionary translationDictForRequest(WORequest aRequest) {
    	return translationDictionaryForLocale(getLocaleFromRequest(aRequest)).dictWithSubstitutions();
    }
    
    public static TranslationDictionary translationDictionaryForRequest(WORequest aRequest) {
    	return translationDictionaryForLocale(getLocaleFromRequest(aRequest));
    }

    /**
     * Gets the cached dictionary of translations, with substitutions, for the default locale.
     */
    public static NSDictionary defaultTranslationDictionary() {
    	if (_defaultTranslationDictionary == null) {
    		TranslationDictionary defaultTD = translationDictionaryForLocale(null);
    		_defaultTranslationDictionary = defaultTD.dictWithSubstitutions();
    	}
    	return _defaultTranslationDictionary;    
    }

    public static TranslationDictionary translationDictionaryForLocale(Locale locale) {
		if (locale == null) locale = Locale.getDefault();
    	
    	_logger.info("Retrieving translation dictionary for locale: " + locale + " . . .");
    	
    	TranslationDictionary translationDictionary = (TranslationDictionary)_translationDictionaries.objectForKey(locale.toString());
    	if (translationDictionary == null) {
			_logger.info("\tNo translation dictionary has been built for locale: " + locale + ".  Building . . .");
    		translationDictionary = new TranslationDictionary(_buildTranslationDictionaryForLocale(locale));
    		_logger.info("\tTranslation dictionary built successfully.");
    		if (locale.equals(Locale.getDefault()) || Arrays.asList(Locale.getAvailableLocales()).contains(locale)) {
    			_translationDictionaries.setObjectForKey(translationDictionary, locale.toString());
    		}
    	}
    	return translationDictionary;
    }

    /**
     * Gets a dictionary of <b>all</b> possible translations for the given locale.  This dictionary does not
     * get cached in {@link #_translationDictionaries _translationDictionaries}.
     */
    private static NSMutableDictionary _buildTranslationDictionaryForLocale(Locale locale) {
        NSMutableDictionary translationDict = new NSMutableDictionary();
                
        // The base labels bundle is required. A MissingResourceException propagates, and nothing
        // is cached for the locale.
        ResourceBundle res = ResourceBundle.getBundle(LABELS_BASE_NAME, locale);
        _copyValuesFromResourceBundleIntoDict(res, translationDict);

        // now check to see if there is a 'Custom' labels bundle whose values overwrite the standard ones
        ResourceBundle customerRes=null;
        try { customerRes = ResourceBundle.getBundle(CUSTOM_LABELS_BASE_NAME, locale); }
        catch (MissingResourceException e) {
			_logger.warn("\tCould not find custom resource file with name: " + CUSTOM_LABELS_BASE_NAME);
        }
        // Custom values replace base labels with the same key. A missing bundle stays null and is
        // skipped.
        _copyValuesFromResourceBundleIntoDict(customerRes, translationDict);
        
        ResourceBundle helpRes = null;
        try { helpRes = ResourceBundle.getBundle(HELP_MESSAGES_BASE_NAME, locale); }
        catch (MissingResourceException e) {
        	_logger.warn(e.getMessage());
        }
        // Help messages are copied last, so on a key clash they win over both label bundles.
        _copyValuesFromResourceBundleIntoDict(helpRes, translationDict);

        return translationDict;
	}    

    private static void _copyValuesFromResourceBundleIntoDict(ResourceBundle res, NSMutableDictionary dict) {
        if (res != null) {
            String aKey;
            Object aValue;
            Enumeration keysEnum = res.getKeys();
            while (keysEnum.hasMoreElements()) {
                aKey = (String) keysEnum.nextElement();
                aValue = (Object) res.getString(aKey);
                dict.setObjectForKey(aValue, aKey);
            }
        }
    }

	/**
	 * Iterates over a snapshot of the keys, so values can be replaced while looping. A value that
	 * references a key already processed gets that key's substituted text.
	 */
	public static void substituteCurlyBracketsInDictWithValues(NSMutableDictionary dict) {
		_logger.info("\tReplacing curly brackets in translation dictionary with actual values . . .");
		String aKey, aValue;
		Enumeration keysEnum = dict.allKeys().objectEnumerator();
		while (keysEnum.hasMoreElements()) {
			aKey = (String)keysEnum.nextElement();
			aValue = (String)dict.objectForKey(aKey);
			dict.setObjectForKey(substituteCurlyBracketsInStrWithValuesFromDict(aValue, dict), aKey);
		}
	}

	public static String substituteCurlyBracketsInStrWithValuesFromDict(String str, NSDictionary dict) {
		String key, value;
		// The greedy leading ".*" picks the last "{...}" each pass, so "{a} and {b}" resolves b
		// first. Every occurrence of the key is replaced and unknown keys become empty, so each
		// pass removes a "{". Braces brought in by a value are expanded on a later pass.
		while (str.indexOf("{") >= 0) {
			Pattern pattern = Pattern.compile("(?s).*\\{(.*?)\\}.*$");
			Matcher matcher = pattern.matcher(str);
			if (matcher.matches()) {
				key = matcher.group(1);
				value = (String)dict.objectForKey(key);
				if (value != null)
					str = str.replaceAll("\\{" + Pattern.quote(key) + "\\}", Matcher.quoteReplacement(value));
				else {
					_logger.error("\t\tNo replacement for {" + key + "} in dictionary value: " + str);						
					str = str.replaceAll("\\{" + Pattern.quote(key) + "\\}", "");
				}
			} else {
				// A "{" with no "}" after it ends substitution and returns the partly substituted
				// string.
				_logger.error("\t\tNo closing bracket in dictionary value: " + str);						
				break;
			}
		}
		return str;
	}

	/**
	 * Figures out the locale of the user based on an inspection
	 * of the info in an incoming HTTP request.
	 * 
	 * @param aRequest Request from which the locale should be deduced.
	 */
	public static Locale getLocaleFromRequest(WORequest aRequest) {
		Locale DEFAULT_LOCALE = Locale.getDefault();
		if (aRequest == null)
			return DEFAULT_LOCALE;

		String str_loc = null;
		int index;

		NSDictionary headers = aRequest.headers();
		
		// Header values are arrays, and only the first one is used. The header name is looked up
		// in lower case.
		NSMutableArray languages = (NSMutableArray) headers.objectForKey("accept-language");
		if (languages != null) str_loc = (String)languages.objectAtIndex(0);
		if (str_loc == null) return DEFAULT_LOCALE;

		// If more than one locale choice (comma-separated)
		// take first one.

		String new_loc = null;
		// Keeps the text before the first comma, otherwise before the first semicolon:
		// "en,fr;q=0.8" gives "en", and "de;q=0.5" gives "de".
		if ((index = str_loc.indexOf(",")) >= 0)
			new_loc = str_loc.substring(0, index);
		else if ((index = str_loc.indexOf(";")) >= 0)
			new_loc = str_loc.substring(0, index);
		else
			new_loc = str_loc;

		return localeFromLocaleString(new_loc);
	}

	public static Locale localeFromLocaleString (String localeString) {
		String language = new String();
		String country = new String();
		int index;
		
		// "_" or "-" separates the parts: "en_US" or "en-US" gives ("en", "US"). Any other string
		// becomes the language, with an empty country.
		if ((index = localeString.indexOf("_")) >= 0 || (index = localeString.indexOf("-")) >= 0) {
			language = localeString.substring(0, index);
			country = localeString.substring(index+1);
		} else
			language = localeString;
		
		return new Locale(language, country);
	}
	
	/**
	 * Handles variable replacement.  Every <code>&lt;varN&gt;</code> tag in <code>str</code>, where N is
	 * <code>number</code>, is replaced by the string form of <code>replacement</code>.
	 * 
	 * <p>So, for example, given the value:
	 * <pre>Select a &lt;var1&gt; to store the color</pre>
	 * the call <code>replaceVar(str, 1, "color")</code> results in the String:
	 * <code>"Select a color to store the color"</code>
	 * @param str String to use as template for variable replacement
	 * @param number number of the <code>var</code> tag that should be replaced
	 * @param replacement Replacement value
	 */
	public static String replaceVar(String str, int number, Object replacement) {
		if (str == null) return null;
		// String concatenation turns a null replacement into "null".
		String replacementStr = "" + replacement;
						
		// Whitespace and case inside the tag are ignored, so number 1 matches "< VAR1 >" but not
		// "<var10>".
		return str.replaceAll("(?s)(?i)<\\s*var" + number + "\\s*>", Matcher.quoteReplacement(replacementStr)); // (?s) and (?i) allow for case insensitivity and DOTALL
	}
}
