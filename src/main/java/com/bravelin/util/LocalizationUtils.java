/*
 * Builds, caches and serves per-locale label dictionaries for a WebObjects application, and picks
 * the locale for each request. translationDictionaryForLocale checks a static cache keyed by the
 * locale string. On a miss it builds a dictionary from the Labels, CustomLabels and HelpMessages
 * bundles, then from a plugin help bundle in each registered class loader. Requests are mapped to
 * a locale through a "lang" form value or the Accept-Language header. Curly-bracket placeholders
 * in values resolve against the same dictionary, and replaceVar fills numbered var tags. The class
 * loader list and the caches are static and shared by all callers.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <P> Page: <b> LocalizationUtils </b> </P>
 *
 * <P> This class is responsible for loading and setting the value dictionary to the labels
 * </P>
 */
public class LocalizationUtils {
    protected static Logger _logger = LoggerUtils.getLogger(LocalizationUtils.class);

    public static String HELP_MESSAGES_FILE_NAME = "HelpMessages";
    public static String LABELS_BASE_NAME = "labels.Labels";
    public static String CUSTOM_LABELS_BASE_NAME = "labels.CustomLabels";
    public static String HELP_MESSAGES_BASE_NAME = "labels." + HELP_MESSAGES_FILE_NAME;
    public static String PLUGIN_HELP_MESSAGES_BASE_NAME = "Resources." + HELP_MESSAGES_FILE_NAME;

    /**
     * Loaders are kept in registration order, and a later loader's plugin keys overwrite an
     * earlier one's. Dictionaries already cached before a loader is added do not include its
     * messages.
     */
    private static NSMutableArray _classLoaders = new NSMutableArray();

    // registers a class loader to be searched for plugin help messages
    public static void addToClassLoaders(ClassLoader classLoader) {
        // A loader already present is not added again, so its bundle is not merged twice into each
        // dictionary.
        if (!_classLoaders.containsObject(classLoader)) {
            _classLoaders.addObject(classLoader);
        }
    }

    /**
     * Maps Locale.toString() values, such as "en_US", to built TranslationDictionary objects.
     */
    private static NSMutableDictionary _translationDictionaries = new NSMutableDictionary();

    /** returns a dictionary where strings with {...} have been substituted
     * with values from the dictionary */
    public static NSDictionary translationDictForRequest(WORequest aRequest) {
        return translationDictionaryForLocale(getLocaleFromRequest(aRequest)).dictWithSubstitutions();
    }


    /**
     * returns an untouched (i.e. with brackets) dict.
     */
    public static TranslationDictionary translationDictionaryForRequest(WORequest aRequest) {
        return translationDictionaryForLocale(getLocaleFromRequest(aRequest));
    }

    /**
     * Built once from the JVM default locale at the first call and never refreshed afterwards.
     */
    public static NSDictionary _defaultTranslationDictionary = null;
    /** returns the default locale's dictWithSubstitutions, built once and cached */
    public static NSDictionary defaultTranslationDictionary() {
        if (_defaultTranslationDictionary == null) {
            TranslationDictionary defaultTD = translationDictionaryForLocale(null);
            _defaultTranslationDictionary = defaultTD.dictWithSubstitutions();
        }
        return _defaultTranslationDictionary;
    }

    /**
     * returns a dictionary where strings with {...} have NOT been substituted
     * with values from the dictionary
     */
    public static TranslationDictionary translationDictionaryForLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        TranslationDictionary translationDictionary = (TranslationDictionary) _translationDictionaries.objectForKey(locale.toString());
        if (translationDictionary == null) {
            _logger.info("\tNo translation dictionary has been built for locale: " + locale + ".  Building . . .");
            translationDictionary = new TranslationDictionary(_buildTranslationDictionaryForLocale(locale));
            _logger.info("\tTranslation dictionary built successfully.");
            // Only the default locale or one the JVM lists as available is cached. Any other
            // locale, such as an arbitrary "lang" value, is rebuilt on every call, so request
            // input cannot grow the cache.
            if (locale.equals(Locale.getDefault()) || Arrays.asList(Locale.getAvailableLocales()).contains(locale)) {
                _translationDictionaries.setObjectForKey(translationDictionary, locale.toString());
            }
        }
        return translationDictionary;
    }

    /** given a locale, set up a resource bundle.
     * Looks in the standard deployment conf folder (if any) and the application's parent directory,
     * then falls back to the default class path. */
    private static ResourceBundle _getResourceBundleForBaseNameAndLocale(String baseName, Locale locale) {
        ResourceBundle bundle = null;
        // Points at the parent directory of the application path, where label files may sit beside
        // the application.
        File labelsDir = new File(WOApplication.application().path() + File.separator + ".." + File.separator);
        try {
            // Canonicalising resolves the "..". If it fails, the raw path is kept and loading
            // still goes ahead.
            labelsDir = new File(labelsDir.getCanonicalPath());
        } catch (IOException e) {
            _logger.warn("INTERNAL ERROR: Could not get canonical path from " + labelsDir);
        }
        // Used only in log messages, for example "labels.Labels" becomes
        // "labels/Labels.properties".
        String resourceFriendlyName = baseName.replaceAll("\\.", "/") + ".properties";
        try {
            URL urls[];
            NSMutableArray urlArray = new NSMutableArray();
            // In a standard deployment the conf folder comes before labelsDir in the URL list.
            if (AppProperties.isStandardDeployment()) {
                urls = new URL[] { AppProperties.standardDeploymentConfFolder().toURL(),
                        labelsDir.toURL()
                };
            } else {
                urls = new URL[] { labelsDir.toURL() };
            }

            _logger.info( "Attempting to load '" + resourceFriendlyName + "' for locale '" + locale + "' from " + new NSArray(urls) + "...");
            try {
                // getBundle tries the requested locale, then less specific candidates, then the
                // default locale. It throws MissingResourceException only when no candidate
                // exists.
                bundle = ResourceBundle.getBundle(baseName, locale, new URLClassLoader( urls ) );
            } catch (MissingResourceException e) {
                _logger.info("Not found. Trying " + WOApplication.application().path() + File.separator +
                        "Contents" + File.separator + "Resources..." );
                // Falls back to the normal class path. If this also throws, the outer catch logs
                // it and null is returned.
                bundle = ResourceBundle.getBundle(baseName, locale);
            }
            // A base bundle without a locale suffix reports the root locale, whose string is
            // empty, so the log omits the locale part.
            boolean isEmptyLocale = "".equals("" + bundle.getLocale());
            _logger.warn("Successfully loaded " + resourceFriendlyName + (isEmptyLocale ? "" : " for locale '" + bundle.getLocale() + "'") + ".");
        } catch (MissingResourceException e) {
            _logger.warn("No '" + resourceFriendlyName + "' found at " + labelsDir + ". (" + MDSUtils.beautifiedMessageForThrowable(e) + ")");
        } catch (Exception e) {
            _logger.error("Error while attempting to load resource file '" + resourceFriendlyName + "': " + MDSUtils.beautifiedMessageForThrowable(e), e );
        }
        return bundle;
    }

    /** merges the Labels, CustomLabels and HelpMessages resource bundles, plus the plugin
     * help messages of all registered class loaders, into a single dictionary.
     */
    private static NSMutableDictionary _buildTranslationDictionaryForLocale(Locale locale) {
        ResourceBundle labelsBundle;
        NSMutableDictionary translationDict = new NSMutableDictionary();
        // Bundles are merged in this order with overwriting, so CustomLabels replaces Labels
        // entries and HelpMessages replaces both.
        for (String bundleBaseName : new String[] { LABELS_BASE_NAME, CUSTOM_LABELS_BASE_NAME, HELP_MESSAGES_BASE_NAME }) {
            labelsBundle = _getResourceBundleForBaseNameAndLocale(bundleBaseName, locale);
            if (labelsBundle != null) {
                _copyValuesFromResourceBundleIntoDict(labelsBundle, translationDict);
            }
        }

        ResourceBundle pluginRes;
        Enumeration objEnum = _classLoaders.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            ClassLoader classLoader = (ClassLoader) objEnum.nextElement();
            try {
                // A loader without this bundle is only logged, and the remaining loaders are still
                // read.
                pluginRes = ResourceBundle.getBundle(PLUGIN_HELP_MESSAGES_BASE_NAME, locale, classLoader);
                _logger.info("Successfully loaded " + PLUGIN_HELP_MESSAGES_BASE_NAME + " bundle.");
                _copyValuesFromResourceBundleIntoDict(pluginRes, translationDict);
            } catch (MissingResourceException e) {
                _logger.info(MDSUtils.beautifiedMessageForThrowable(e), e);
            }
        }
        return translationDict;
    }

    /**
     * Each key is copied with setObjectForKey, which replaces any value that an earlier bundle put
     * under that key.
     */
    private static void _copyValuesFromResourceBundleIntoDict(ResourceBundle res, NSMutableDictionary dict) {
        if (res != null) {
            String aKey, aValue;
            Enumeration keysEnum = res.getKeys();
            while (keysEnum.hasMoreElements()) {
                aKey = (String) keysEnum.nextElement();
                aValue = res.getString(aKey);
                dict.setObjectForKey(aValue, aKey);
            }
        }
    }


    public static void substituteCurlyBracketsInDictWithValues(NSMutableDictionary dict) {
        _logger.info("\tReplacing curly brackets in translation dictionary with actual values . . .");
        String aKey, aValue;
        // Enumerates a snapshot of the keys, so writing resolved values back does not disturb the
        // iteration. Later keys may then read values that are already resolved.
        Enumeration keysEnum = dict.allKeys().objectEnumerator();
        while (keysEnum.hasMoreElements()) {
            aKey = (String) keysEnum.nextElement();
            aValue = (String) dict.objectForKey(aKey);
            dict.setObjectForKey(substituteCurlyBracketsInStrWithValuesFromDict(aKey, aValue, dict), aKey);
        }
    }

    private static Pattern _curlyBracketsPattern = null;

    /** Substitute all flower bracketed (curly) brackets in a string with values from a dictionary.
     * Repeats until no bracket is left; gives up after 1000 rounds to catch cyclic references.*/
    public static String substituteCurlyBracketsInStrWithValuesFromDict(String aKey, String aStr, NSDictionary dict) {
        if (_curlyBracketsPattern == null) {
            // The greedy leading ".*" makes the match land on the last "{" that has a "}" after
            // it. With "Hi {a} and {b}", group 1 is "b". (?s) lets values span lines.
            _curlyBracketsPattern = Pattern.compile("(?s).*\\{(.*?)\\}.*$");
        }
        String str = aStr;
        int loopCount = 0;
        // Each round resolves every occurrence of one placeholder, and the loop runs until no "{"
        // remains.
        while (str.indexOf("{") >= 0) {
            // Stops circular values. With a="{b}" and b="{a}", each round swaps one placeholder
            // for the other forever.
            if (++loopCount > 1000) {
                String msg = "ERROR: Cyclic dependency in label " + aKey + ": "+ aStr;
                _logger.error ( msg );
                throw new RuntimeException(msg);
            }
            Matcher matcher = _curlyBracketsPattern.matcher(str);
            // A "{" with no later "}", as in "cost {x", ends the loop and returns the string with
            // the brace still in it.
            if (!matcher.matches()) {
                _logger.error("\t\tNo closing bracket in dictionary value: " + str);
                break; // would be nice if we had a line number (with property file)...
            }
            String key = matcher.group(1);
            // A found value may itself contain placeholders, which later rounds resolve.
            String value = (String) dict.objectForKey(key);
            if (value != null) {
                // Quoting the key and the replacement makes regex characters in the key, and "$"
                // or "\" in the value, count literally.
                str = str.replaceAll("\\{" + Pattern.quote(key) + "\\}", Matcher.quoteReplacement(value));
            } else {
                _logger.error("\t\tNo replacement for {" + key + "} in dictionary value: " + str);
                // Avoid endless loops et al
                str = str.replaceAll("\\{" + Pattern.quote(key) + "\\}", "");
            }
        }
        return str;
    }

    /** returns a locale from a request, or the JVM's default locale */
    public static Locale getLocaleFromRequest(WORequest aRequest) {
        Locale DEFAULT_LOCALE = Locale.getDefault();
        if (aRequest == null) {
            return DEFAULT_LOCALE;
        }
        String str_loc = null;
        String new_loc = null;

        // An explicit "lang" form value takes precedence over the browser header.
        new_loc = aRequest.stringFormValueForKey("lang");
        if (new_loc == null) {
            NSDictionary headers = aRequest.headers();
            NSMutableArray languages = (NSMutableArray) headers.objectForKey("accept-language");
            if (languages != null) {
                // Only the first header value is read.
                str_loc = (String)languages.objectAtIndex(0);
            }
            if (str_loc == null) {
              return DEFAULT_LOCALE;
            }
            // The first entry is taken: "fr-CA,fr;q=0.9" gives "fr-CA", and "de;q=0.8" gives "de".
            int index = str_loc.indexOf(",");
            if (index >= 0) {
              new_loc = str_loc.substring(0, index);
            } else {
              index = str_loc.indexOf(";");
              if (index >= 0) {
                new_loc = str_loc.substring(0, index);
              } else {
                new_loc = str_loc;
              }
            }
        }

        return localeFromLocaleString(new_loc);
    }

    public static Locale localeFromLocaleString(String localeString) {
      String language = new String();
      String country = new String();

      // The index is found on a copy with '-' turned into '_' but applied to the original. Both
      // have the same length, so the positions line up. "fr-CA" gives language "fr" and country
      // "CA", while "en" gives an empty country.
      int index = localeString.replace('-', '_').indexOf("_");

      if (index >= 0) {
        language = localeString.substring( 0, index);
        country = localeString.substring(index + 1);
      } else {
        language = localeString;
      }

      return new Locale(language, country);
    }

    public static String replaceVar(String str, int number, Object replacement) {
        if (str == null) {
            return null;
        }
        // String concatenation turns a null replacement into "null" before it is escaped for the
        // regex replacement.
        String replacementStr = MDSUtils.stringEscapedForRegEx("" + replacement);
        // Matches case-insensitively and allows spaces inside the tag, so number 1 matches
        // "<var1>" and "< VAR1 >". The "\s*>" after the number keeps it from matching "<var10>".
        return str.replaceAll("(?s)(?i)<\\s*var" + number + "\\s*>", replacementStr );
    }

}
