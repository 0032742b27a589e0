/*
 * A form button that runs one of several bound actions, depending on whether Alt and/or Shift was
 * held when it was clicked. On each render it takes a new number from a static counter and builds
 * unique hidden input names from it. The onclick script passes those names to captureKeyInfo, and
 * after submit the values of those inputs land in isAltPressedString and isShiftPressedString.
 * buttonAction then picks altShiftAction, shiftAction, altAction or defaultAction, in that order
 * of priority.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MultiActionButton extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger( MultiActionButton.class );

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _ALT_ACTION_KEY = "altAction";
    private static final String _SHIFT_ACTION_KEY = "shiftAction";
    private static final String _BOTH_ACTION_KEY = "altShiftAction";
    private static final String _REGULAR_ACTION_KEY = "defaultAction";
    private static final String _TITLE_KEY = "title";

    public String isShiftPressedString;
    public String isAltPressedString;


    public MultiActionButton( WOContext context ) {
        super( context );
    }


    /**
     * Returning false means bindings are read only on demand through valueForBinding, and the
     * parent never overwrites the key-state fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        // Both flags are cleared before rendering, so the key state of an earlier submit cannot
        // carry over.
        isAltPressedString = null;
        isShiftPressedString = null;
        // The counter wraps after 32000: 32000 becomes 32001, which is reset to 0, so values stay
        // in 0..32000.
        id++;

        if( id > 32000 ) {
            id = 0;
        }
        // Copying the number into the instance keeps this button's input names fixed even after
        // other buttons advance the shared counter.
        _uniqueId = id;

        super.appendToResponse( aResponse, aContext );
    }


    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
        super.takeValuesFromRequest( aRequest, aContext );
    }
    
    // Shared counter used to give each rendered button its own hidden input names.
    public static int id = 0;

    // Value taken from the shared counter when this button was last rendered, kept for its submit.
    private int _uniqueId;

    public String uniquefier() {
        return String.valueOf( _uniqueId );
    } 


    public String title() {
        return ( String ) valueForBinding( _TITLE_KEY );
    }


    public String isAltKeyPressedInputName() {
        return( "IsAltKeyPressed" + uniquefier() );
    }


    public String isShiftKeyPressedInputName() {
        return( "IsShiftKeyPressed" + uniquefier() );
    }


    public String onClickString() {
        // With _uniqueId 7 this yields captureKeyInfo( event,
        // 'IsAltKeyPressed7','IsShiftKeyPressed7').
        return( "captureKeyInfo( event, '" + isAltKeyPressedInputName() + "','" + isShiftKeyPressedInputName() + "')" );
    }


    public boolean isFirstOfThisComponentTypeOnPage() {
        // This is true while the flag text does not yet appear anywhere in the response content
        // written so far.
        return( context().response().contentString().indexOf( sharedJavaScriptHasBeenWrittenFlag ) == -1 );
    }


    public String sharedJavaScriptHasBeenWrittenFlag = "__MultiActionButton_sharedJavaScript__";


    // This is where we try to guess which action should be used and then we call it here.
    public WOComponent buttonAction() {
        _logger.debug( "In buttonAction()..." );
        _logger.debug( "hasBinding( " + _SHIFT_ACTION_KEY + " ) = " + hasBinding( _SHIFT_ACTION_KEY ) );
        _logger.debug( "hasBinding( " + _ALT_ACTION_KEY + " ) = " + hasBinding( _ALT_ACTION_KEY ) );
        _logger.debug( "hasBinding( " + _BOTH_ACTION_KEY + " ) = " + hasBinding( _BOTH_ACTION_KEY ) );
        _logger.debug( "hasBinding( " + "regularAction" + " ) = " + hasBinding( _REGULAR_ACTION_KEY ) );
        _logger.debug( "isShiftPressedString = " + isShiftPressedString + ", isAltPressedString = " + isAltPressedString );

        WOComponent nextPage = null;
        String bindingName = null;
        // Only the exact string "1" counts as pressed; null or any other value means not pressed.
        boolean isShiftPressed = "1".equals( isShiftPressedString );
        boolean isAltPressed = "1".equals( isAltPressedString );

        // If no combined action is bound, Shift+Alt falls through to shiftAction and then
        // altAction; for example, Shift+Alt with only shiftAction bound runs shiftAction.
        if( isShiftPressed && isAltPressed && hasBinding( _BOTH_ACTION_KEY ) ) {
            bindingName = _BOTH_ACTION_KEY;
        }
        else if( isShiftPressed && hasBinding( _SHIFT_ACTION_KEY ) ) {
            bindingName = _SHIFT_ACTION_KEY;
        }
        else if( isAltPressed && hasBinding( _ALT_ACTION_KEY ) ) {
            bindingName = _ALT_ACTION_KEY;
        }
        else if( hasBinding( _REGULAR_ACTION_KEY ) ) {
            bindingName = _REGULAR_ACTION_KEY;
        }

        if( bindingName != null ) {
            _logger.debug( "Calling action for binding '" + bindingName + "'..." );
            // Reading an action binding calls the parent's action method and returns its result;
            // if no binding matched, null is returned and the same page redisplays.
            nextPage = ( WOComponent ) valueForBinding( bindingName );
        }

        return nextPage;
    }
}
