package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

/**
 * @binding list             The list of items to order.
 * @binding orderAttributeName The name of the attribute within the elements in 'list' to modify.
 * @binding currentItem      (Optional) The current item being edited.
 * @binding dialogMessageObject (Optional) The DialogMessage used to report results.
 * @binding ec               (Optional) The EOEditingContext; defaults to the session's default editing context.
 */
public class DisplayOrderSelectionComponent extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger( DisplayOrderSelectionComponent.class );
    
    // When false, saving also walks up the parent editing-context chain and saves each parent.
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // Binding keys
    
    private static final String _EC_KEY = "ec";
    
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    private static final String _ORDER_ATTRIBUTE_NAME_KEY = "orderAttributeName";

    private static final String _CURRENT_ITEM_KEY = "currentItem";

    private static final String _LIST_KEY = "list";

    public boolean synchronizesVariablesWithBindings() { return false; }

    public DisplayOrderSelectionComponent( WOContext context ) { super(context); }
    
    @Override
    public void appendToResponse( WOResponse aResponse, WOContext aContext )
    {
        // Reset the cached binding values on each response.
        _ecCache = null;
        _list = null;
        _orderAttributeName = null;
        _currentItem = null;
        handler = new DisplayOrderHandler( list(), orderAttributeName(), currentItem() );
        handler.refreshOrdering();
        
        super.appendToResponse( aResponse, aContext );
    }
    
    @Override
    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
        _logger.debug( "In DisplayOrderSelectionComponent.takeValuesFromRequest()..." );
        
        super.takeValuesFromRequest( aRequest, aContext );
    }
    
    // *********************** Accessors ***********************

    // Editing context

    private EOEditingContext _ecCache = null;
    
    public EOEditingContext ec()
    {
        if ( _ecCache == null )
        {
            _ecCache = (EOEditingContext)valueForBinding( _EC_KEY );
            if ( _ecCache == null )
            {
                _logger.debug( "DisplayOrderSelectionComponent: No 'ec' binding provided; using session-default editing context." );
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    // Dialog message object for displaying errors
    DialogMessage _dialogMessageObjectCache = null; 

    public DialogMessage dialogMessageObject() 
	{
        if ( _dialogMessageObjectCache == null )
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding( _DIALOG_MESSAGE_OBJECT_KEY );

            if ( _dialogMessageObjectCache == null )
            {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }
    
    // Name of the attribute to order
    private String _orderAttributeName = null;
    
    public String orderAttributeName()
    {
        if ( _orderAttributeName == null ) { _orderAttributeName = (String)valueForBinding( _ORDER_ATTRIBUTE_NAME_KEY ); }

        return _orderAttributeName;
    }

    // The list of items being ordered
    private NSArray _list = null; 

    public NSArray list()
    {
        if ( _list == null ) { _list = (NSArray)valueForBinding( _LIST_KEY ); }

        return _list;
    }
    
    // The current object being edited; may be null.
    private NSKeyValueCoding _currentItem = null;

    public NSKeyValueCoding currentItem()
    {
        if ( _currentItem == null ) { _currentItem = (NSKeyValueCoding)valueForBinding( _CURRENT_ITEM_KEY ); }

        return _currentItem;
    }
    
    // *********************** Components/Helpers ***********************
    
    public Number anOrder;
    
    // The DisplayOrderHandler for the list; recreated on each response.
    public DisplayOrderHandler handler;
    
    
    // *********************** Actions ***********************
    
    public WOComponent saveAction()
    {
        String msg = "";
        
        try
        {
            ec().saveChanges();
            if ( ! _SAVE_CHANGES_TO_CURRENT_EC_ONLY )
            {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ( ( parentObjectStore = ec.parentObjectStore() ) instanceof EOEditingContext )
                {
                    ec = (EOEditingContext)parentObjectStore;                    
                    ec.saveChanges();
                }
            }

            msg = "Changes have been saved.";
        }
        catch ( Exception e )
        {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable( e );
            _logger.error( "DisplayOrderSelectionComponent: " + msg, e );
            try {
                ec().revert();
            }
            catch ( Exception e2 )
            {
                _logger.error( "DisplayOrderSelectionComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable( e2 ), e2 );
            }
        }

        dialogMessageObject().displayInfoMessage( msg );

        return null;
    }

    public WOComponent cancelAction()
    {
        ec().revert();
        
        return null;
    }
}
