package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import java.text.Format;

import org.apache.log4j.Logger;

/**
 * Displays a sticky note.
 * <p>
 * Uses the optional bindings 'text', 'noteColor' (a color name used to pick
 * the CSS classes; "yellow" is the default look), 'useSmallerFont' (selects
 * the "Small" variant of the note class) and 'formatter' (applied to the text).
 * 
 * <p>
 * The 'text' attribute is also filtered through a WordBreakerFormatter
 * to limit words to a max of 60 chars (the behavior of this truncation 
 * is adjusted with the optional 'maxWordLength' binding).
 * <p> 
 * An EOEditingContext may be bound into 'ec'; without it the session's
 * default editing context is used.
 * <p> 
 * StickyNote returns <b>false</b> from <b>synchronizesVariablesWithBindings()</b>
 * and reads its bindings itself.
 * 
 */
public class StickyNoteComponent extends WOComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(StickyNoteComponent.class);
    /**
     * This is set to true (the default) to only save changes to the current ec.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private final static String _EC_KEY = "ec";
    private static String _TEXT = "text";
    private static String _NOTE_COLOR_KEY = "noteColor";
    private static String _USE_SMALLER_FONT = "useSmallerFont";
    private static String _MAX_WORD_LEN_KEY = "maxWordLength";
    private static String _FORMATTER_KEY = "formatter";
    
    

    /**
     * Public constructor.
     * @param context
     */
    public StickyNoteComponent(WOContext context) {
        super(context);
       
    }
    
    /**
     * Overriden from superclass. 
     * Bindings are read explicitly through valueForBinding() instead of
     * being synchronized automatically.
     * @return <b>false</b>
     */
    public boolean synchronizesVariablesWithBindings()
    {
      return false;
    }
    
    /**
     * Cached binding values are cleared before each render, so bindings changed since the last
     * render are read again rather than reused.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear cached values, if needed:
        _ecCache = null;
        _text = null;
        _noteColor = null;
        _noteColorFirstCharUpper = null;
        _formatter = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        
    }
    
    /**
     * Caches our defined editing context.
     */
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            // If ec not provided, use default:
            if (_ecCache == null) {
                _logger.debug("StickyNoteComponent: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    // Our variables:
    private String _text = null;
    /**
     * The bound text is formatted first and then word-broken, so the length limit applies to the
     * formatter's output.
     */
    public String text() {
        if (_text == null) {
            _text = (String) valueForBinding(_TEXT);
            Format formatter = formatter();
            if (formatter != null) {
              _text = formatter.format(_text);
            }
            // Any Number is accepted and its int value is used; when the binding is absent the
            // limit is 60.
            Number maxWordLength = (Number) valueForBinding(_MAX_WORD_LEN_KEY);
            if (maxWordLength == null) {
              maxWordLength = new Integer(60); // 60 chars is the default.
            }
            _text = new WordBreakerFormatter(maxWordLength.intValue()).format(_text);
        }
        return _text;
    }
    
    private String _noteColor = null;
    public String noteColor() {
        // Only the raw binding is cached; the null and "yellow" checks below run on every call.
        if (_noteColor == null) {
            _noteColor = (String) valueForBinding(_NOTE_COLOR_KEY);
        }
        if (_noteColor == null) {
            _noteColor = "";
        }
        // Don't use "yellow", since that is our default:
        if ("yellow".equalsIgnoreCase(_noteColor)) {
            _noteColor = "";
        }
        return _noteColor;
    }
    
    
    private String _noteColorFirstCharUpper = null;
    public String noteColorFirstCharUpper() {
        if (_noteColorFirstCharUpper == null) {
            // E.g. "bLUE" becomes "Blue", which gives "stickyNoteBlue" and "noteRightColBlue".
            _noteColorFirstCharUpper = _toFirstCharUpper(noteColor());
        }
        return _noteColorFirstCharUpper;
    }
    
    
    public boolean useSmallerFont() {
        // Only Boolean.TRUE selects the small variant; an unbound or false value gives the normal
        // size.
        return Boolean.TRUE.equals((Boolean) valueForBinding(_USE_SMALLER_FONT));
    }
    
    private Format _formatter = null;
    public Format formatter() {
      // A null result is not cached, so an unbound formatter is looked up again on every call.
      if (_formatter == null) {
        _formatter = (Format) valueForBinding(_FORMATTER_KEY);
      }
      return _formatter;
    }
    
    public String stickyNoteClass() {
        // E.g. noteColor "green" with useSmallerFont gives "stickyNoteGreenSmall"; the default
        // look gives "stickyNote".
        return "stickyNote" + noteColorFirstCharUpper() + (useSmallerFont()? "Small" : "");
    }
    
    public String noteRightColClass() {
        return "noteRightCol" + noteColorFirstCharUpper();
    }
    
    public String noteLeftBorderClass() {
        return "noteLeftBorder" + noteColorFirstCharUpper();
    }
    
    public String noteBottomBorderClass() {
        return "noteBottomBorder" + noteColorFirstCharUpper();
    }
    
    public String noteNumberDivClass() {
        return "noteNumber" + noteColorFirstCharUpper();
    }

    /**
     * Returns the String with its first letter in uppercase and
     * the rest in lowercase; "" for an empty or null String.
     */
    private String _toFirstCharUpper(String str) {
        String newStr = "";
        if (!MDSUtils.isEmptyOrNullString(str)) {
            newStr = str.toUpperCase().substring(0, 1);
            if (str.length() > 1) {
                newStr += str.toLowerCase().substring(1);
            }
        }
        return newStr;
    }
}
