package com.bravelin.util;

import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Wraps a translation dictionary and keeps two copies with the same keys: the raw text, which is
 * needed for editing, and the text with curly-brace references resolved, which is used for
 * lookups.
 */
public class TranslationDictionary {

    protected static Logger _logger = LoggerUtils.getLogger(TranslationDictionary.class);

    /**
     *   The raw dictionary.  (We need to keep the "raw" version available in addition to the
     *   "cooked" version, in order to support editing the the dictionary from the UI.)
     */
    private NSMutableDictionary _rawDictionary;

    /**
     *   Dictionary in which all curly-brace references to values within the dictionary have been replaced by their values.
     */
    private NSMutableDictionary _dictWithSubstitutions;

    /**
     *   @param translationDict the dictionary that this object will wrap: ordinarily this is a dictionary in which
     *                          the values might contain curly-brace references to other key/value pairs in the same
     *                          dictionary.
     */
    public TranslationDictionary(NSDictionary translationDict) {
        // Backup the translationDictionary to _rawDictionary
        _rawDictionary = translationDict.mutableClone();

        // Next, create a dictionary in which all curly-brace references to values within the dictionary
        // will have been replaced by their values.
        _dictWithSubstitutions = translationDict.mutableClone();
        // Only the second copy is substituted, so _rawDictionary keeps the original curly-brace
        // text.
        LocalizationUtils.substituteCurlyBracketsInDictWithValues(_dictWithSubstitutions);
    }

    /**
     *   @return dictionary, in which all curly-brace references to values within the dictionary have been replaced by their values.
     */
    public NSMutableDictionary dictWithSubstitutions() {
        // This is the live dictionary, so changes a caller makes to it are seen by later lookups
        // here.
        return _dictWithSubstitutions;
    }

    /**
     *   Adds the key with an empty value, to both _rawDictionary and _dictWithSubstitutions.
     *
     *   @throws KeyBindingNotSetException If the dictionaryKey binding was not set, an exception is thrown.
     */
    private void _addKeyToBothDictionaries(String key) throws KeyBindingNotSetException {
        if (key == null) {
            String msg = "Error: The dictionaryKey binding for this Help Link component was not set.";
            throw new KeyBindingNotSetException(this, msg);
        }
        // Both copies get the key so they keep the same key set. Once a key starts with "helpMsg",
        // it is written by saveHelpMessages even while empty.
        _rawDictionary.setObjectForKey("", key);
        _dictWithSubstitutions.setObjectForKey("", key);
    }

    /**
     *   Get the associated helpText for the given key
     *
     *   @param key to lookup in the translation dictionary
     *   @return the text associated with the key
     */
    public String helpTextForKeyWithSubstitutions(String key) {
        String helpText = (String)_dictWithSubstitutions.objectForKey(key);
        // On a miss the key is registered with "", but this call still returns null; only later
        // calls get "". A null key returns the exception's message text instead.
        if (helpText == null) {
            try {
                _addKeyToBothDictionaries(key);
            } catch (KeyBindingNotSetException ex) {
                helpText = ex.getMessage();
            }
        }
        return helpText;
    }

    /**
     *   Get the raw helpText for the given key
     *
     *   @param key to lookup in the translation dictionary
     *   @return the text, containing unsubstituted curly-bracket references (if any), associated with the key
     */
    public String rawHelpTextForKey(String key) {
        String helpText = (String)_rawDictionary.objectForKey(key);
        // A miss here also adds the key to the substituted dictionary, not just the raw one.
        if (helpText == null) {
            try {
                _addKeyToBothDictionaries(key);
            } catch (KeyBindingNotSetException ex) {
                helpText = ex.getMessage();
            }
        }
        return helpText;
    }

    /**
     *   Sets the raw help text AND the help text value in the "cooked" dictionary. In this process, curly-brace
     *   references are replaced by their values.
     *
     *   @param text  the new raw value to be set for the key (null is stored as an empty string)
     *   @param key  dictionary key that needs to have its value set
     */
    public void setRawHelpTextForKey(String text, String key) {
        if (text == null) {
            text = "";
        }
        // The raw value is stored before substituting, so references are resolved against the
        // dictionary that already holds the new text. Only this key's substituted value is
        // recomputed; other entries that reference it keep their old text.
        _rawDictionary.setObjectForKey(text,key);

        // Now replace any curly-brace-enclosed references with their values.
        String textWithSubstitutions = LocalizationUtils.substituteCurlyBracketsInStrWithValuesFromDict(key, text, _rawDictionary);
        _dictWithSubstitutions.setObjectForKey(textWithSubstitutions,key);
    }

    /**
     *   "Saves" the help messages to a Java properties file, from our internal NSDictionary.
     */
    public void saveHelpMessages(String helpMessagesFilePath) {
        _logger.debug("Saving help messages file . . .");
        // Raw values are written, so curly-brace references stay unresolved in the file and can be
        // edited again after reloading.
        Enumeration keysEnum = _rawDictionary.keyEnumerator();
        Properties properties = new Properties();
        while (keysEnum.hasMoreElements()) {
            String aKey = (String)keysEnum.nextElement();
            // Only include keys starting with "helpMsg".
            if (aKey.startsWith("helpMsg")) {
                properties.setProperty(aKey, this.rawHelpTextForKey(aKey));
            }
        }
        FileOutputStream out = null;
        try {
            // Failures are only logged, and the caller is not told whether the save succeeded.
            out = new FileOutputStream(helpMessagesFilePath);
            properties.save(out, "Web Help Desk help-messages file");
        } catch (Exception ex) {
            _logger.error("ERROR: Unable to save properties file '" + helpMessagesFilePath + "'. Check path & permissions.");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeEx) {
                    _logger.error("ERROR: Unable to close properties file '" + helpMessagesFilePath + "'.");
                }
            }
        }

    }

    /**
     *   @return an NSMutableArray of keys that start with the phrase "helpMsg" and have non-null, non-empty values.
     */
    public NSMutableArray helpMessageKeysThatHaveValues() {
        NSMutableArray helpMessageKeysThatHaveValues = new NSMutableArray();
        // Keys come from the substituted dictionary, but emptiness is tested on the raw value.
        // This relies on both dictionaries holding the same keys.
        Enumeration keysEnum = _dictWithSubstitutions.keyEnumerator();
        while (keysEnum.hasMoreElements()) {
            String aKey = (String)keysEnum.nextElement();
            // Only look at keys starting with "helpMsg".
            if (aKey.startsWith("helpMsg")) {
                String aValue = (String)_rawDictionary.objectForKey(aKey);
                // Only values that aren't null or empty.
                if (!MDSUtils.isEmptyOrNullString(aValue)) {
                    helpMessageKeysThatHaveValues.addObject(aKey);
                }
            }
        }
        try {
            // If sorting fails, the list is still returned, just unsorted.
            helpMessageKeysThatHaveValues.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
        } catch (Exception e) {
            _logger.warn("Could not sort help message keys" + e);
        }
        return helpMessageKeysThatHaveValues;
    }

    /**
     *   Thrown when a help text lookup is made without a dictionary key.
     */
    public static class KeyBindingNotSetException extends Exception {
        private final TranslationDictionary owner;

        /**
         *   constructor
         */
        public KeyBindingNotSetException(TranslationDictionary owner) {
            this.owner = owner;
        }

        /**
         *   constructor
         */
        public KeyBindingNotSetException(TranslationDictionary owner, String message) {
            super(message);
            this.owner = owner;
        }
    }

} // End of TranslationDictionary class
