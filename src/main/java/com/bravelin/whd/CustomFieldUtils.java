/*
 * Static helpers that look up, create, sort, cache and filter custom fields and their definitions
 * for an entity reached through a CustomFieldHandler. A field is addressed by the display order of
 * its definition. paddedCustomFields walks numbers 1 to the highest display order and calls
 * _customFieldNumbered. That method returns an existing field or calls _createCustomField, which
 * gets the definition from _customFieldDefinition; when no definition matches, that method
 * renumbers display orders once through refreshDisplayOrders. A static dictionary caches sorted
 * definition arrays per type and subscriber, and a listener registered with RefreshFlagHandler at
 * class load clears it. The remaining methods filter definitions or fields by user visibility, a
 * tech's column set, problem type or asset type.
 */
package com.bravelin.whd;

import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldUtils
{
        // Logger
    protected static Logger _logger = LoggerUtils.getLogger( CustomFieldUtils.class );


        // Constants
    public static final int LIGHT = 1;
    public static final int HEAVY = 2;


        // Class Variables
    private static NSMutableDictionary _defsCache = new NSMutableDictionary();

    /**
     * Refresh callback that only empties the definitions cache; it reaches RefreshFlagHandler
     * through the static block below.
     */
    private static RefreshFlagListener _customFieldDefsCacheListener = new RefreshFlagListener()
    {
        public void performRefresh()
        {
            CustomFieldUtils.clearCustomFieldDefsCache();
        }
    };
    /**
     * Runs once at class load, so the cache listener is in place before any lookup can fill the
     * cache.
     */
    static
    {
        RefreshFlagHandler.addToRefreshFlagListeners(
                        "CustomFieldUtils._customFieldDefsCacheListener",
                        _customFieldDefsCacheListener, null );
    }




    /**
     * Keys each padded heavy field's string form by its definition id. If two fields share a
     * definition id, the later one replaces the earlier.
     */
    public static NSMutableDictionary customFieldValueStringDictKeyedByDefId( CustomFieldHandler handler )
    {
        NSMutableDictionary dict = new NSMutableDictionary();

        Enumeration objEnum = handler.customFieldsPaddedHeavy().objectEnumerator();
        while ( objEnum.hasMoreElements() )
        {
            CustomField aCustomField = (CustomField) objEnum.nextElement();

            dict.setObjectForKey( aCustomField.toString(), aCustomField.definition().id() );
        }

        return dict;
    }


    /**
     * Fields come back in the order of customFieldsPaddedHeavy, not in the order of the selected
     * definitions, and only when their definition is both selected and visible to the user.
     */
    public static NSArray customFieldsForUserAndHandler(
                HelpdeskUser user,
                CustomFieldHandler customFieldHandler,
                boolean hideUnselectedColumns,
                boolean skipBlankFields )
    {
        NSMutableArray selectedCustomFields = new NSMutableArray();
        NSArray selectedCustomFieldDefs;
        // A tech with no column set for this entity type gets an empty selection, so no field
        // passes the filter below; any other user, or a false flag, starts from all of the
        // handler's definitions.
        if ( hideUnselectedColumns && (user instanceof Tech) )
        {
            selectedCustomFieldDefs = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(
                                                        (Tech) user,
                                                        customFieldHandler.entityType() );
        }
        else
        {
            selectedCustomFieldDefs = customFieldHandler.customFieldDefinitions();
        }

        // Visibility is applied on top of the selection, so a definition must pass both checks.
        selectedCustomFieldDefs =
                CustomFieldUtils.customFieldDefsFilteredForUser( selectedCustomFieldDefs, user );

        NSArray customFields = customFieldHandler.customFieldsPaddedHeavy();

        Enumeration objEnum = customFields.objectEnumerator();
        while ( objEnum.hasMoreElements() )
        {
            CustomField aCustomField = (CustomField) objEnum.nextElement();

            // When skipBlankFields is set, fields whose value is empty or null are dropped before
            // the selection test.
            if ( skipBlankFields && aCustomField.isEmptyOrNull() )
            {
                continue;
            }

            // Membership is tested with MDSUtils.eoArrayContainsEo rather than by reference,
            // because the field's definition and the selected definitions can be distinct objects.
            if ( MDSUtils.eoArrayContainsEo( selectedCustomFieldDefs, aCustomField.definition() ) )
            {
                selectedCustomFields.addObject( aCustomField );
            }
        }

        return selectedCustomFields;
    }


    /**
     * The tech relationship holding the column set is found by key-value coding, under the name
     * CustomField derives from the type. A null result is logged at debug level and returned to
     * the caller.
     */
    public static ColumnSet columnSetForTechAndType( Tech tech, Number type )
    {
        ColumnSet columnSet = (ColumnSet) tech.valueForKey(
                                        CustomField.columnSetRelationshipNameForType( type ) );

        if ( columnSet == null )
        {
            _logger.debug( "No column set found for tech."
                           + CustomField.columnSetRelationshipNameForType( type )
                           + " (tech = " + tech.fullName() + ")" );
        }

        return columnSet;
    }


    /**
     * Returns the shared empty array when the tech has no column set. Otherwise the set's selected
     * definitions are narrowed to this type, with deleted ones dropped, and sorted by display
     * order.
     */
    public static NSArray getSelectedCustomFieldDefsForTechAndType( Tech tech, Number type )
    {
        NSArray selectedFieldDefs = NSArray.EmptyArray;

        ColumnSet columnSet = columnSetForTechAndType( tech, type );
        if ( columnSet != null )
        {
            selectedFieldDefs =
                    CustomFieldUtils.sortedCustomFieldDefsForType( columnSet.selectedCustomFieldDefs(), type );
        }

        return selectedFieldDefs;
    }


    /**
     * Reads the preference attribute named for this type. The result can be null or empty, which
     * createCustomFieldDefsDictForPreferenceAndType checks for.
     */
    public static NSArray getCustomFieldDefsForPreferenceAndType( Preference preference, Number type )
    {
        return (NSArray) preference.valueForKey(
                                        Preference.customFieldDefsAttributeForType( type ) );
    }


    /**
     * Indexes the preference's definitions of one type by id. A null or empty array yields an
     * empty dictionary, and a repeated id keeps the last definition.
     */
    public static NSDictionary createCustomFieldDefsDictForPreferenceAndType(
                                        Preference preference, Number type )
    {
        NSMutableDictionary defsDict = new NSMutableDictionary();

        NSArray defs = getCustomFieldDefsForPreferenceAndType( preference, type );

        if ( !MDSUtils.isEmptyOrNullArray( defs ) )
        {
            Enumeration defsEnum = defs.objectEnumerator();
            while( defsEnum.hasMoreElements() )
            {
                CustomFieldDefinition aDef = (CustomFieldDefinition) defsEnum.nextElement();

                defsDict.setObjectForKey( aDef, aDef.id() );
            }
        }

        return defsDict;
    }


    /**
     * Keeps input order and returns a new array, leaving the caller's array untouched.
     */
    public static NSArray customFieldDefsFilteredForUser( NSArray customFieldDefs, HelpdeskUser aUser )
    {
        NSMutableArray visibleDefs = new NSMutableArray();

        Enumeration objEnum = customFieldDefs.objectEnumerator();

        while ( objEnum.hasMoreElements() )
        {
            CustomFieldDefinition aDef = (CustomFieldDefinition) objEnum.nextElement();

            if ( aDef.isVisibleForUser( aUser ) )
            {
                visibleDefs.addObject( aDef );
            }
        }

        return visibleDefs;
    }


        /**
        **  Returns one custom field per display order up to the highest one,
        **  creating missing fields; retries once after a failed lookup.
        */
    public static NSArray paddedCustomFields( CustomFieldHandler handler, int weight )
    {
        // Refilled from scratch on each attempt, so a failed attempt leaves no partial list
        // behind.
        NSMutableArray fields = new NSMutableArray();

        int maxTries = 2;
        boolean success = false;
        // A second pass runs only when the first one hit a missing definition. That lookup already
        // tried refreshDisplayOrders, so the second pass can see the renumbered definitions.
        for ( int tryCount = 0; !success && tryCount < maxTries; tryCount++ )
        {
            // The @max key-value operator gives the highest display order among the handler's
            // definitions. It is read again on each attempt because a refresh can change it.
            Integer maxDisplayOrder = (Integer)
                                handler.customFieldDefinitions().valueForKey( "@max.displayOrder" );
            // No definitions gives null here and count 0, so the result is an empty array; a
            // maximum of 3 asks for fields 1, 2 and 3.
            int count = ( maxDisplayOrder == null ? 0 : maxDisplayOrder.intValue() );

            success = true;
            fields.removeAllObjects();
            for ( int i = 0; i < count; i++ )
            {
                CustomField aCustomField = null;
                try
                {
                    // Display orders are 1-based, so loop index i maps to field number i + 1. A
                    // missing field is created as a side effect.
                    aCustomField = _customFieldNumbered( handler, i + 1, weight );
                }
                catch ( IllegalArgumentException e )
                {
                    _logger.debug( "Exception while attempting to retrieve"
                                   + " custom field numbered " + ( i + 1 )
                                   + ": " + e + " (Making another attempt in case refreshing"
                                   + " of display orders fixed the problem." );

                    // On the last attempt the IllegalArgumentException from _customFieldDefinition
                    // reaches the caller instead of being retried.
                    if ( tryCount + 1 >= maxTries )
                    {
                        throw e;
                    }

                    // Ends the inner loop and signals the outer loop to run once more.
                    success = false;
                    break;
                }
                fields.addObject( aCustomField );
            }
        }

        return fields;
    }


    /**
     * Swaps in a new empty dictionary rather than emptying the shared one, so arrays already
     * handed out stay intact.
     */
    public static void clearCustomFieldDefsCache()
    {
        _logger.debug( "Clearing custom field defs cache..." );

        _defsCache = new NSMutableDictionary();
    }


        /**
        **  Returns the sorted custom field defs of the given type, cached per
        **  type and subscriber; cached defs without an editing context are discarded.
        */
    public static NSArray cachedSortedCustomFieldDefsForType(
                NSArray customFieldDefs, Number type, Preference preference )
    {
        // Type 2 with subscriber id 15 gives the key "2_15". When an entry exists, it is returned
        // whatever customFieldDefs is passed in.
        String cacheKey = type + "_" + preference.subscriber().id();

        NSArray defs = (NSArray) _defsCache.objectForKey( cacheKey );
        if ( defs != null )
        {
            Enumeration objEnum = defs.objectEnumerator();
            while ( objEnum.hasMoreElements() )
            {
                CustomFieldDefinition aDef = (CustomFieldDefinition) objEnum.nextElement();

                // A single cached definition with no editing context makes the whole entry
                // unusable, so it is removed and rebuilt below.
                if ( aDef.editingContext() == null )
                {
                    _defsCache.removeObjectForKey( cacheKey );
                    defs = null;

                    break;
                }
            }
        }

        if ( defs == null )
        {
            // Computed from the customFieldDefs passed in and stored, so later calls with the same
            // type and subscriber reuse it.
            defs = sortedCustomFieldDefsForType( customFieldDefs, type );

            _defsCache.setObjectForKey( defs, cacheKey );
        }

        return defs;
    }


    /**
     * Feeds the preference's own definitions into the per-type, per-subscriber cache.
     */
    public static NSArray sortedCustomFieldDefsForPreferenceAndType( Preference preference, Number type )
    {
        return cachedSortedCustomFieldDefsForType(
                                preference.customFieldDefs(), type, preference );
    }


    /**
     * Orders fields by their definition's display order, ascending, and returns a new sorted
     * array.
     */
    public static NSArray sortedCustomFields( NSArray customFields )
    {
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                customFields,
                new NSArray( new EOSortOrdering( "definition.displayOrder",
                                                 EOSortOrdering.CompareAscending ) ) );
    }


    /**
     * Type 2 builds the qualifier "((type = 2) and (deleted=0 or deleted=nil))", so a null deleted
     * flag counts as not deleted. The matches are then sorted by displayOrder, ascending.
     */
    public static NSArray sortedCustomFieldDefsForType( NSArray customFieldDefs, Number type )
    {
        NSArray fieldDefsForType =
                    EOQualifier.filteredArrayWithQualifier(
                        customFieldDefs,
                        EOQualifier.qualifierWithQualifierFormat(
                                "((type = " + type + ") and (deleted=0 or deleted=nil))",
                                            null ) );

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                fieldDefsForType,
                new NSArray( new EOSortOrdering( "displayOrder",
                                                 EOSortOrdering.CompareAscending ) ) );
    }


    /**
     * If no field exists for this number, one is created with the given weight and added to the
     * handler before its value is read.
     */
    public static Object valueForCustomField( CustomFieldHandler handler, int fieldNumber, int weight )
    {
        return _customFieldNumbered( handler, fieldNumber, weight ).value();
    }


    /**
     * Always uses HEAVY, so a value set on a missing field goes onto a field inserted in the
     * handler entity's editing context.
     */
    public static void setValueForCustomField( Object value, CustomFieldHandler handler,
                                               int fieldNumber )
    {
        _customFieldNumbered( handler, fieldNumber, HEAVY ).setValue( value );
    }


    /**
     * Takes the first of the handler's fields whose definition has this display order, so
     * duplicates after the first are ignored. It can throw IllegalArgumentException, through
     * _createCustomField, when no definition matches even after a refresh.
     */
    private static CustomField _customFieldNumbered(
                            CustomFieldHandler handler, int fieldNumber, int weight )
    {
            // Retrieve the custom field for the given display order, if it exists.
        NSArray filteredCustomFields =
                    EOQualifier.filteredArrayWithQualifier(
                        handler.customFields(),
                        EOQualifier.qualifierWithQualifierFormat(
                                "definition.displayOrder"
                                + " = " + fieldNumber, null ) );

        CustomField customField = null;

        // Nothing matched, so a new field is built; it is also added to the handler's custom
        // fields.
        if ( filteredCustomFields.count() == 0 )
        {
            customField = _createCustomField( handler, fieldNumber, weight );
        }
        else
        {
            customField = (CustomField) filteredCustomFields.objectAtIndex( 0 );
        }

        return customField;
    }


        /**
        **  Renumbers the display orders of the handler's custom field
        **  definitions in a temporary editing context and saves them.
        **  Errors are logged and ignored.
        */
    public static void refreshDisplayOrders(final CustomFieldHandler handler)
    {
        // The outer catch takes any Throwable from the temporary context, so a failed refresh only
        // logs and callers continue as if it ran.
        try
        {
			TemporaryEditingContext.execute(new TemporaryEditingContext.Client() {
				public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                    // Re-fetch the preference's custom field definitions into this editing context.
                    _logger.debug("CustomFieldUtils.refreshDisplayOrders(): ec = " + ec);
                    // The renumbering is done on copies in the temporary context, so unsaved
                    // changes in the handler's own context are not saved along with it.
                    Preference localPreference = (Preference) MDSUtils.localInstanceOfObject(ec, handler.preference());
                    NSArray newCustomFieldDefs = 
                        CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(localPreference, handler.entityType());
                    // The definitions from the preference are moved into ec as well, so
                    // DisplayOrderHandler edits objects that ec.saveChanges will store.
                    newCustomFieldDefs = MDSUtils.localInstancesOfObjects(ec, newCustomFieldDefs);
                    _logger.debug("CustomFieldUtils.refreshDisplayOrders(): newCustomFieldDefs = " + newCustomFieldDefs); 

                    // The debug line below reads element 0, and renumbering has nothing to do, so
                    // both are skipped when there are no definitions.
                    if( newCustomFieldDefs.count() > 0) {
                        _logger.debug("  ec of fetched custom field defs: " + ((EOEnterpriseObject)newCustomFieldDefs.objectAtIndex(0)).editingContext());
                        
                        // Renumbers the displayOrder attribute of the local definitions; the null
                        // third argument is passed as it stands.
                        DisplayOrderHandler displayOrderHandler = 
                            new DisplayOrderHandler( newCustomFieldDefs, "displayOrder", null );
                        displayOrderHandler.refreshOrdering();
                    }
                    
                    try
                    {
                        _logger.debug( "Attempting to update display orders for "
                                        + CustomField.entityRelationshipNameForType(
                                                        handler.entityType() )
                                        + " custom field definitions. Ec = " + ec);

                        // Stores the renumbered display orders. A failure here is logged by the
                        // catch below and not rethrown.
                        ec.saveChanges();
                    }
                    catch ( Exception e )
                    {
                        _logger.error( "Error while attempting to update display orders for "
                                         + CustomField.entityRelationshipNameForType(
                                                        handler.entityType() )
                                         + " custom field definitions (ignored): "
                                         + e );
                    }
                }
			});
        }
        catch ( Throwable t )
        {
            // Also covers exceptions raised outside the client block, such as while setting up the
            // temporary context.
            _logger.error( "Error while attempting to update display orders for "
                             + CustomField.entityRelationshipNameForType(
                                            handler.entityType() )
                             + " custom field definitions (ignored): "
                             + t );
        }
    }


        /**
        **  Returns the handler's custom field definition with the given display
        **  order, refreshing display orders once if none is found.
        */
    private static CustomFieldDefinition _customFieldDefinition(
                CustomFieldHandler handler, int fieldNumber )
    {
        // Definitions are matched by their displayOrder attribute, the number callers use as the
        // field number.
        NSArray customFieldDefs = handler.customFieldDefinitions();
        NSArray filteredCustomFieldDefs =
                EOQualifier.filteredArrayWithQualifier(
                                customFieldDefs,
                                EOQualifier.qualifierWithQualifierFormat(
                                                        "displayOrder = " + fieldNumber, null ) );

        CustomFieldDefinition customFieldDef = null;

        // A gap in display orders, such as definitions numbered 1, 2 and 4 when 3 is asked for,
        // leads to one renumbering attempt.
        if ( filteredCustomFieldDefs.count() == 0 )
        {
            _logger.warn( "No custom field definition for "
                          + CustomField.entityRelationshipNameForType( handler.entityType() )
                          + " custom field " + fieldNumber + ". Attempting repair"
                          + " by refreshing display orders..." );

            refreshDisplayOrders( handler );

            // The definitions are fetched from the handler again so that any result of the refresh
            // is seen.
            customFieldDefs = handler.customFieldDefinitions();
            filteredCustomFieldDefs =
                    EOQualifier.filteredArrayWithQualifier(
                                customFieldDefs,
                                EOQualifier.qualifierWithQualifierFormat(
                                                        "displayOrder = " + fieldNumber, null ) );

            if ( filteredCustomFieldDefs.count() == 0 )
            {
                // Caught by paddedCustomFields, which retries its whole pass once; it reaches
                // other callers directly.
                throw new IllegalArgumentException( "INTERNAL ERROR: No definition"
                                            + " for " +
                                            CustomField.entityRelationshipNameForType(
                                                                handler.entityType() )
                                            + " custom field " + fieldNumber + "." );
            }

            _logger.warn( "Repaired display orders to obtain custom field definition: "
                          + filteredCustomFieldDefs.objectAtIndex( 0 ) );
        }

        // When several definitions share the display order, the first one is used.
        customFieldDef = (CustomFieldDefinition) filteredCustomFieldDefs.objectAtIndex( 0 );
        // Moves the definition into the handler entity's editing context so the new field and its
        // definition share it; _createCustomField logs an error when they differ.
        customFieldDef = (CustomFieldDefinition) MDSUtils.localInstanceOfObject(
                                                            handler.entity().editingContext(),
                                                            customFieldDef );

        return customFieldDef;
    }


    /**
     * Without saveToDB, the field is inserted straight into the handler entity's context and is
     * stored when that context saves. With it, the field is built and saved in a separate staging
     * context, then moved into the handler's context. Either way the returned field belongs to the
     * handler entity's context.
     */
    private static CustomField _createAndInsertCustomField(
                                CustomFieldHandler handler,
                                CustomFieldDefinition fieldDef,
                                boolean saveToDB )
    {
            // Make sure we end up with a CustomField from handler's ec
        String entityName = CustomField.entityNameForType( handler.entityType() );
        EOEditingContext ec = handler.entity().editingContext();

        // The staging context is made only for saveToDB. Otherwise the handler's context is used
        // and is neither locked nor disposed here.
        EOEditingContext stagingEc =
                        ( !saveToDB
                          ? ec
                          : new MDSConflictResolvingEditingContext("stagingEc") );
        if ( saveToDB )
        {
            // The staging context is locked before it is used and unlocked in the finally block.
            stagingEc.lock();
        }

        CustomField newField;
        try
        {
            newField = (CustomField)
                                EOUtilities.createAndInsertInstance( stagingEc, entityName );

            // The definition and the handler entity are moved into the staging context, because
            // relationships can only link objects in one context.
            newField.setDefinition( (CustomFieldDefinition)
                                         MDSUtils.localInstanceOfObject( stagingEc, fieldDef ) );
            newField.setHandlerEntity(
                                MDSUtils.localInstanceOfObject( stagingEc, handler.entity() ) );

            if ( saveToDB )
            {
                // Saving in the staging context stores the new field before it is moved into the
                // handler's context.
                stagingEc.saveChanges();
            }

            // Moves the field into the handler's context. When nothing was saved, ec is already
            // the field's context.
            newField = (CustomField) MDSUtils.localInstanceOfObject( ec, newField );
        }
        finally
        {
            // Only the staging context made above is released; the handler's context stays open
            // for its owner.
            if ( saveToDB )
            {
                stagingEc.unlock();
                stagingEc.dispose();
            }
        }

        return newField;
    }


    /**
     * Resolves the definition first, which can throw IllegalArgumentException. It then builds the
     * field for the given weight and adds it to the handler even when the consistency checks below
     * log an error.
     */
    private static CustomField _createCustomField( CustomFieldHandler handler,
                                                   int fieldNumber,
                                                   int weight )
    {
            // Retrieve the custom field definition for the given display order.
        CustomFieldDefinition fieldDef = _customFieldDefinition( handler, fieldNumber );
        // For LIGHT this entity name is also loaded as a Java class, so Class.forName only finds
        // it if it is a full class name.
        String entityName = CustomField.entityNameForType( handler.entityType() );
        CustomField newField = null;

        switch ( weight )
        {
            case LIGHT:
                try
                {
                    Class customFieldClass = Class.forName( entityName );

                    // Needs a public no-argument constructor; the null arrays mean no parameter
                    // types and no arguments.
                    Constructor constructor = customFieldClass.getConstructor( (Class[]) null );

                    newField = (CustomField) constructor.newInstance( (Object[]) null );
                    newField.setDefinition( fieldDef );
                }
                catch ( Exception e )
                {
                    // Any reflection failure becomes an IllegalStateException. paddedCustomFields
                    // catches only IllegalArgumentException, so this one is not retried there.
                    throw new IllegalStateException( "Could not create instance of entity '"
                                                    + entityName + "': " + e );
                }
                break;

            case HEAVY:
            // Unknown weights fall through to the heavy path.
            default:
                    // Inserted into the handler's editing context without saving;
                    // it is stored when that editing context saves its changes.
                newField = _createAndInsertCustomField( handler, fieldDef, false );
                break;
        }

        // Add the new custom field to handler's custom fields.
        if ( handler.entity().editingContext() != newField.editingContext() )
        {
            // Only logged, not thrown: the field is still added to the handler below.
            _logger.error( "INTERNAL ERROR: Editing context inconsistency:"
                           + " new custom field ec = " + newField.editingContext()
                           + " handler.entity ec = " + handler.entity().editingContext() );
        }

        handler.addToCustomFields( newField );
        // Compared after the field is added to the handler; a mismatch is logged and the field is
        // still returned.
        if ( fieldDef.editingContext() != newField.editingContext() )
        {
            _logger.error( "INTERNAL ERROR: Editing context inconsistency:"
                           + " new custom field ec = " + newField.editingContext()
                           + " fieldDef ec = " + fieldDef.editingContext() );
        }

        return newField;
    }


    /**
     * Passes true because the array holds definitions, which are matched directly against the
     * problem type's list.
     */
    public static NSArray filteredCustomFieldDefsForProblemType( NSArray customFieldDefs,
                                                                 ProblemType problemType )
    {
        return _filteredCustomFieldsForProblemType( customFieldDefs, problemType, true );
    }


    /**
     * Passes false because the array holds fields, which are matched through their definitions.
     */
    public static NSArray filteredCustomFieldsForProblemType( NSArray customFields,
                                                              ProblemType problemType )
    {
        return _filteredCustomFieldsForProblemType( customFields, problemType, false );
    }


    /**
     * Returns an empty array when the problem type is null or uses no custom fields. In specific
     * mode only items whose definition is in the problem type's list are kept, in input order, and
     * an empty list keeps nothing. Any other mode returns the input array itself, and any
     * exception logs and also returns the input unfiltered.
     */
    public static NSArray _filteredCustomFieldsForProblemType( NSArray customFields,
                                                               ProblemType problemType,
                                                               boolean arrayContainsDefinitions )
    {
        NSArray filteredCustomFields = null;

        try
        {
                // Hide all fields for null problem type
            if ( problemType == null )
            {
                filteredCustomFields = NSArray.EmptyArray;
            }
                // Retain only given custom field defs that are visible
                // for the given problem type
            else if ( new Integer( ProblemType.SPECIFIC_CUSTOM_FIELDS )
                                                .equals( problemType.specificCustomFields() ) )
            {
                NSArray customFieldDefsForProblemType =
                                            problemType.customFieldDefinitions();
                // A problem type in specific mode with no definitions of its own shows no fields.
                if ( MDSUtils.isEmptyOrNullArray( customFieldDefsForProblemType ) )
                {
                    filteredCustomFields = NSArray.EmptyArray;
                }
                else
                {
                    NSMutableArray visibleCustomFields = new NSMutableArray();

                    Enumeration cfEnum = customFields.objectEnumerator();
                    while ( cfEnum.hasMoreElements() )
                    {
                        // The flag decides whether each element is cast to a definition or to a
                        // field.
                        if ( arrayContainsDefinitions )
                        {
                            CustomFieldDefinition customFieldDef =
                                            (CustomFieldDefinition) cfEnum.nextElement();

                            if ( MDSUtils.eoArrayContainsEo(
                                        customFieldDefsForProblemType, customFieldDef ) )
                            {
                                visibleCustomFields.addObject( customFieldDef );
                            }
                        }
                        else
                        {
                            CustomField customField =
                                            (CustomField) cfEnum.nextElement();

                            // Membership is tested by definition, so a field is kept exactly when
                            // its definition is kept.
                            if ( MDSUtils.eoArrayContainsEo(
                                         customFieldDefsForProblemType, customField.definition() ) )
                            {
                                visibleCustomFields.addObject( customField );
                            }
                        }
                    }

                    filteredCustomFields = visibleCustomFields;
                }
            }
                // Hide all fields when the problem type uses no custom fields
            else if ( new Integer( ProblemType.NO_CUSTOM_FIELDS )
                                            .equals( problemType.specificCustomFields() ) )
            {
                filteredCustomFields = NSArray.EmptyArray;
            }
                // Otherwise show all fields
            else
            {
                // The caller's array itself is returned, not a copy.
                filteredCustomFields = customFields;
            }
        }
        catch ( Exception e )
        {
            // After a failure, every field is shown rather than none.
            _logger.error( "Error while attempting to filter custom fields:", e );

            filteredCustomFields = customFields;
        }

        return filteredCustomFields;
    }


    /**
     * Passes true because the array holds definitions.
     */
    public static NSArray filteredCustomFieldDefsForAssetType( NSArray customFieldDefs,
                                                               AssetType assetType )
    {
        return _filteredCustomFieldsForAssetType( customFieldDefs, assetType, true );
    }


    /**
     * Passes false because the array holds fields, which are matched through their definitions.
     */
    public static NSArray filteredCustomFieldsForAssetType( NSArray customFields,
                                                            AssetType assetType )
    {
        return _filteredCustomFieldsForAssetType( customFields, assetType, false );
    }


    /**
     * Follows the problem-type filter, with no branch that hides every field. A null asset type
     * gives an empty array. Only when specificCustomFields equals 1 are items kept by their
     * definition's membership in the asset type's list. Any other value, including null, returns
     * the input array, as does any exception.
     */
    public static NSArray _filteredCustomFieldsForAssetType( NSArray customFields,
                                                             AssetType assetType,
                                                             boolean arrayContainsDefinitions )
    {
        NSArray filteredCustomFields = null;

        try
        {
                // Hide all fields for null asset type
            if ( assetType == null )
            {
                filteredCustomFields = NSArray.EmptyArray;
            }
                // Retain only given custom field defs that are visible
                // for the given asset type
            else if ( new Integer( 1 )
                                                .equals( assetType.specificCustomFields() ) )
            {
                NSArray customFieldDefsForAssetType =
                                            assetType.customFieldDefinitions();
                // Specific mode with no definitions on the asset type keeps nothing.
                if ( MDSUtils.isEmptyOrNullArray( customFieldDefsForAssetType ) )
                {
                    filteredCustomFields = NSArray.EmptyArray;
                }
                else
                {
                    NSMutableArray visibleCustomFields = new NSMutableArray();

                    Enumeration cfEnum = customFields.objectEnumerator();
                    while ( cfEnum.hasMoreElements() )
                    {
                        if ( arrayContainsDefinitions )
                        {
                            CustomFieldDefinition customFieldDef =
                                            (CustomFieldDefinition) cfEnum.nextElement();

                            if ( MDSUtils.eoArrayContainsEo(
                                        customFieldDefsForAssetType, customFieldDef ) )
                            {
                                visibleCustomFields.addObject( customFieldDef );
                            }
                        }
                        else
                        {
                            CustomField customField =
                                            (CustomField) cfEnum.nextElement();

                            if ( MDSUtils.eoArrayContainsEo(
                                         customFieldDefsForAssetType, customField.definition() ) )
                            {
                                visibleCustomFields.addObject( customField );
                            }
                        }
                    }

                    filteredCustomFields = visibleCustomFields;
                }
            }
                // Otherwise show all fields
            else
            {
                // The input array itself is returned, so changes the caller makes to it show up in
                // the result.
                filteredCustomFields = customFields;
            }
        }
        catch ( Exception e )
        {
            _logger.error( "Error while attempting to filter custom fields:", e );

            // After a failure, the input is returned unfiltered.
            filteredCustomFields = customFields;
        }

        return filteredCustomFields;
    }
}
