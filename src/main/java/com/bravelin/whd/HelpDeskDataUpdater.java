/*
 * Brings an existing help desk database forward, one version step at a time, through the public
 * updateDataToVersion methods. Each step fetches entities through the single shared auto-locking
 * editing context `ec`, fills in missing defaults or converts old structures, and saves.
 * updateData first takes the progress status object, then works out the starting version from the
 * latest DatabaseInfo row, or from whether any Preference rows exist, and passes it to the
 * inherited MDSDataUpdater.updateData. Each step reports progress by changing that shared
 * MDSProgressStatus (its text, currentCount and stopCount). Most steps save through a helper that
 * logs and refaults on failure, but some call saveChanges directly, so a failed save there stops
 * the run.
 */
package com.bravelin.whd;

import com.bravelin.util.HostAddressFinder;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.WorkCalendar;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.woextensions.WOLongResponsePage;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Every version step, the save helpers, currentDBVersion and logVersionUpdate work on the same
 * `ec` field. Objects fetched or changed in one step stay registered in that context until it is
 * saved or refaulted, which is why many steps end with refaultAllObjects.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);
    
    // Progress Updates
    private MDSProgressStatus status;
    /**
     * Attribute name prefixes of the old custom fields, indexed by the
     * custom field entity type; used to migrate data during the 7.3.0.7
     * upgrade.
     */
    private String[] _fieldTypePrefixes = new String[]{
        null,
        "asset",
        "client",
        null,
        "ticket"
    };
    
    /**
     * Created in the constructor and shared by all methods here. Edits left pending by a step that
     * does not save are written by whichever save on this context comes next.
     */
    private EOEditingContext ec = null;

    /**
     * A default status object is created so that a step method called directly still has somewhere
     * to report progress; updateData replaces it with the caller's status object.
     */
    public HelpDeskDataUpdater() {
        status = new MDSProgressStatus();
        ec = new MDSAutoLockingEditingContext();
    }
    
    /**
     * Sets the AppProperties startup-update flag to true on every call.
     */
    public void updateAtEachStartup() {        
        if (! AppProperties.hasPerformedStartupDataUpdate()) {
        }

        AppProperties.setHasPerformedStartupDataUpdate(true);
    }

    /**
     * Catches any Throwable, including Errors, and logs it at info level only. The caller goes on
     * to set attributes on the object whether or not the insert succeeded, so a failed insert
     * shows up only in the log and in the later save.
     */
    private void insertObjectIgnoringExceptions(EOEditingContext ec, EOEnterpriseObject obj) {
        try {
            ec.insertObject(obj);
        } catch (Throwable e) {
            _logger.info("Ignoring exception during data-update insertion: " + e, e);
        }
    }

    /*
     * Saves the changes; when the save fails, all objects are refaulted.
     */
    private void saveChangesIgnoringExceptions(EOEditingContext ec) {
        // Any exception or Error from the save is logged at info level and swallowed, so the
        // calling step keeps going and gets no sign that the save failed. The refault that follows
        // makes the context fetch objects again the next time they are accessed.
        try {
            ec.saveChanges();
        } catch (Throwable e) {
            _logger.info("Ignoring exception during data-update save changes: " + e, e);
            ec.refaultAllObjects();
        }
    }

    /**
     * Gives every account that still has no e-mail filter the default filter. Accounts whose
     * filter is already non-null are left unchanged, so running the step again changes nothing.
     */
    public void updateDataToVersion7_3_3() {
        _logger.info("Updating to version 7.3.3");
        status.setStatus("Updating to version 7.3.3...");
        // A comma-separated list of wildcard sender-address patterns, built from two literals
        // joined together, and stored as a single string on each Preference.
        String defaultEmailFilter = "postmaster@*, mailer@*, mailer-daemon@*, majordomo@*, *-admin@, *-administrator@*, *-bounces@*,"
                + " *-confirm@*, *-join@*, *-leave@*, *-owner@*, *-request@*, *-subscribe@*, *-unsubscribe@*, root@*, listserv@*";
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            if (aPreference.emailFilter() == null) {
                aPreference.setEmailFilter(defaultEmailFilter);
            }
        }
        saveChangesIgnoringExceptions(ec);
    }

    /**
     * Gives every e-mail account a problem type, in two passes. The first pass covers the accounts
     * that belong to preferences. The second covers the accounts that belong to tech groups,
     * copying the group's stored emailProblemType. Only accounts whose problem type is still null
     * are touched.
     */
    public void updateDataToVersion7_3_0_18() {
        _logger.info("Updating to version 7.3.0.18");
        status.setStatus("Updating to version 7.3.0.18...");
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            if (aPreference.emailAccount().problemType() == null) {
                // set the default type
                NSArray results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "EmailProblemType",
                        new NSDictionary(aPreference.subscriberId(), "subscriberId"));
                ProblemType emailReportProblemType = null;
                // When the "EmailProblemType" fetch for this subscriber returns nothing, the
                // account is left without a problem type and only a warning is logged. When it
                // returns several, the first one in fetch order is used.
                if (results.count() == 0) {
                    _logger.warn("No email report type found for subscriber " + aPreference.subscriber().id() + " ("
                            + aPreference.licenseName() + ")!");
                    continue;
                } else {
                    emailReportProblemType = (ProblemType) results.objectAtIndex(0);
                }
                aPreference.emailAccount().setProblemType(emailReportProblemType);
            }
        }

        // get tech groups still using email problem type
        NSArray techGroups = EOUtilities.objectsForEntityNamed(ec, "TechGroup");
        for (Enumeration techGroupEnum = techGroups.objectEnumerator(); techGroupEnum.hasMoreElements();) {
            TechGroup aTechGroup = (TechGroup) techGroupEnum.nextElement();
            // Tech groups without an email account are skipped. So are accounts that already have
            // a problem type, which includes the ones filled in by the preference loop above.
            if (aTechGroup.emailAccount() != null && aTechGroup.emailAccount().problemType() == null) {
                // storedValueForKey reads the group's stored emailProblemType value directly, not
                // through an accessor. A null result leaves the account unchanged.
                ProblemType curType = (ProblemType) aTechGroup.storedValueForKey("emailProblemType");
                if (curType != null) {
                    aTechGroup.emailAccount().setProblemType(curType);
                }
            }
        }

        // One save covers both passes, so if it fails, neither the preference accounts nor the
        // tech group accounts keep their new problem types.
        saveChangesIgnoringExceptions(ec);
    }

    /**
     * Converts the old password-reset choices, custom field 1 to 4, into references to the new
     * CustomFieldDefinition rows. It matches them by the oldCustomFieldNumber that
     * updateDataToVersion7_3_0_7 stores on each migrated definition.
     */
    public void updateDataToVersion7_3_0_17() {
        _logger.info("Updating to version 7.3.0.17");
        status.setStatus("Updating to version 7.3.0.17...");
        // Maps each old password-reset constant to its old custom field number. For example,
        // PASSWORD_RESET_CUSTOM3 maps to 3.
        NSMutableDictionary customFieldNumbers = new NSMutableDictionary();
        customFieldNumbers.setObjectForKey(new Integer(1), Preference.PASSWORD_RESET_CUSTOM1);
        customFieldNumbers.setObjectForKey(new Integer(2), Preference.PASSWORD_RESET_CUSTOM2);
        customFieldNumbers.setObjectForKey(new Integer(3), Preference.PASSWORD_RESET_CUSTOM3);
        customFieldNumbers.setObjectForKey(new Integer(4), Preference.PASSWORD_RESET_CUSTOM4);
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            _logger.info("  Updating password reset preference for '" + aPreference.licenseName() + "'...");
            // Any other passwordResetAttribute value, including null, finds no entry in the map,
            // so that preference is logged and left as it is.
            Number customFieldNumber = (Number) customFieldNumbers.objectForKey(aPreference.passwordResetAttribute());
            if (customFieldNumber != null) {
                _updatePasswordResetAttributeForCustomFieldNumber(aPreference, customFieldNumber.intValue());
            }
        }
    }

    /**
     * Filters the preference's client custom field definitions down to those whose
     * oldCustomFieldNumber equals the given number. Exactly one match is needed to link a
     * definition. Zero matches, or two or more, fall back to PASSWORD_RESET_MANUAL. Example: with
     * customFieldNumber 2, the qualifier is "oldCustomFieldNumber = 2". If one client definition
     * migrated from clientCustom2 matches, the preference points at it; if none does, it becomes
     * MANUAL.
     */
    private void _updatePasswordResetAttributeForCustomFieldNumber(Preference aPreference, int customFieldNumber) {
        NSArray clientFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(aPreference, CustomField.CLIENT_TYPE);
        NSArray filteredDefs = EOQualifier.filteredArrayWithQualifier(clientFieldDefs, EOQualifier.qualifierWithQualifierFormat(
                "oldCustomFieldNumber = " + customFieldNumber, null));
        if (filteredDefs.count() == 0 || filteredDefs.count() > 1) {
            // none found or too many found. Set the password reset accordingly
            _logger.error("  Found " + filteredDefs.count()
                    + " client custom field definitions for old custom field number " + customFieldNumber + ". Setting"
                    + " password reset value to MANUAL...");
            // Nothing is saved on this branch. The MANUAL value stays pending in the shared
            // context until a later save on `ec`.
            aPreference.setPasswordResetAttribute(Preference.PASSWORD_RESET_MANUAL);
        } else {
            CustomFieldDefinition fieldDef = (CustomFieldDefinition) filteredDefs.objectAtIndex(0);
            // The definition list comes from CustomFieldUtils and may be registered in another
            // editing context. EOF relationships have to join objects in the same context, so the
            // local instance in `ec` is the one assigned to the preference.
            fieldDef = (CustomFieldDefinition) MDSUtils.localInstanceOfObject(ec, fieldDef);
            aPreference.setPasswordResetAttribute(Preference.PASSWORD_RESET_CUSTOM_FIELD);
            aPreference.setPasswordResetCustomFieldDef(fieldDef);
            saveChangesIgnoringExceptions(ec);
        }
    }

    /**
     * Converts the old fixed custom fields of assets, clients and tickets
     * to unlimited custom fields.
     * <ol>
     *     <li>Creates a CustomFieldDefinition for each enabled old custom
     *         field of every account.
     *     <li>Creates the custom field records for the existing assets,
     *         clients and tickets.
     *     <li>Moves the LDAP custom field mappings to the new definitions,
     *         clears the techs' column selections and converts the queries.
     * </ol>
     */
    public void updateDataToVersion7_3_0_7() {
        _logger.info("Updating to version 7.3.0.7");

        // Index-aligned with cfContainerEntities: entityTypes[i] holds the custom-field type of
        // the entity named cfContainerEntities[i], and both arrays are read with the same index in
        // the record-creation loop.
        Number[] entityTypes = new Number[] { CustomField.ASSET_TYPE, CustomField.CLIENT_TYPE, CustomField.TICKET_TYPE };
        String[] cfContainerEntities = new String[] { "Asset", "Client", "JobTicket" };

        // step one: create the new custom field definitions for existing
        // custom fields in all accounts
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.setStatus("Creating definitions for new custom fields...");
        // There is one progress unit per preference and entity type. For example, 10 accounts give
        // 30 units.
        status.stopCount = preferences.count() * entityTypes.length;
        for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
            Preference aPreference = (Preference) prefEnum.nextElement();
            for (int i = 0; i < entityTypes.length; i++) {
                // Runs for all three entity types of every preference. Definitions that already
                // exist with the same label are skipped, so running the step again does not add
                // duplicates.
                _migrateCustomFieldDefsForPreferenceAndEntityType(aPreference, entityTypes[i]);
                status.currentCount++;
            }
        }
        // A direct save, so any failure is thrown out of the step before any custom field records,
        // LDAP mappings, column preferences or queries are touched.
        ec.saveChanges();

        // Creates the records one entity type at a time. Each type uses its own temporary editing
        // contexts, so these large batches never enter the shared context.
        for (int i = 0; i < entityTypes.length; i++) {
            _createUnlimitedCustomFieldRecordsForEntityTypeAndName(entityTypes[i], cfContainerEntities[i]);
        }

        // now fix up the LDAP field mappings
        NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        status.setStatus("Updating LDAP connections to use unlimited custom fields...");
        status.stopCount = ldapConnections.count();
        for (Enumeration ldapEnum = ldapConnections.objectEnumerator(); ldapEnum.hasMoreElements();) {
            // Each connection's old custom1..custom4 attribute mappings are re-keyed to the ids of
            // the new client definitions, which the save just above has already stored.
            _migrateLdapConnectionCustomFieldMappings((LdapConnection) ldapEnum.nextElement());
            status.currentCount++;
        }
        // Saved directly, so a failure while writing the LDAP mappings ends the step here.
        ec.saveChanges();
        
        NSArray techs = EOUtilities.objectsForEntityNamed(ec, "Tech");
        status.setStatus("Updating Tech custom field column selections...");
        status.stopCount = techs.count();
        for (Enumeration techEnum = techs.objectEnumerator(); techEnum.hasMoreElements();) {
            Tech aTech = (Tech) techEnum.nextElement();
            // Both column preference settings are cleared for every tech, which drops their saved
            // column choices.
            aTech.setColumnPrefs(null);
            aTech.setTicketColumnPrefs(null);
            status.currentCount++;
        }
        // From here on, failures are only logged. The tech and query changes are best-effort,
        // unlike the definition and LDAP saves above.
        saveChangesIgnoringExceptions(ec);

        // queries update: store the query string as NSData
        NSArray queries = EOUtilities.objectsForEntityNamed(ec, "Query");
        status.setStatus("Converting queries...");
        status.stopCount = queries.count();
        for (Enumeration queryEnum = queries.objectEnumerator(); queryEnum.hasMoreElements();) {
            Query aQuery = (Query) queryEnum.nextElement();
            // Queries with a null or empty query string keep no new query object.
            if (! MDSUtils.isEmptyOrNullString(aQuery.queryString())) {
                // getBytes() without an argument encodes the query string with the JVM's default
                // charset, and the result is stored as NSData.
                aQuery.setQueryObject(new NSData(aQuery.queryString().getBytes()));
            }
            status.currentCount++;
        }
        saveChangesIgnoringExceptions(ec);
    }
    
    /**
     * Gives every live object of one entity its custom field records, working in batches inside
     * temporary editing contexts. A "live" object has deleted 0 or null, initializedCustomFields
     * null, and a subscriberId. The outer context only fetches the objects. Each batch is copied
     * into a fresh nested context, padded, and saved there.
     */
    private void _createUnlimitedCustomFieldRecordsForEntityTypeAndName(final Number entityType, final String entityName) {
        try {
            TemporaryEditingContext.execute(new TemporaryEditingContext.Client() {
                // The `ec` parameter shadows the shared field, so this fetch and the batch saves
                // below never use the shared context.
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                    status.setStatus("Enabling unlimited "
                            + CustomField.friendlyEntityNameForType(entityType).toLowerCase() + "...");
                    
                    // Selects objects that are not deleted (deleted is 0 or null), have no
                    // initializedCustomFields value yet, and have a subscriberId.
                    EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
                            "((deleted=0) or (deleted=nil)) and initializedCustomFields=nil and"
                            + " not (subscriberId = nil)", null);
                    // Declared final so the nested anonymous Client class can capture it, as Java
                    // requires for locals used inside an inner class.
                    final NSArray _objects = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));

                    final int OBJECTS_PER_BATCH = 1000;
                    final int objectCount = _objects.count();
                    int objectCountThisBatch;
                    NSRange range;
                    int lastIdx = 0;
                    status.stopCount = objectCount;
                    
                    // Steps through the fetched array 1000 objects at a time. Example with 2500
                    // objects: the ranges are (0,1000), (1000,1000) and (2000,500), because the
                    // last batch is min(1000, 2500 - 2000) = 500. The log then reads 0-1000,
                    // 1000-2000 and 2000-2500 of 2500.
                    while (lastIdx < objectCount) {
                        objectCountThisBatch = Math.min(OBJECTS_PER_BATCH, objectCount - lastIdx);
                        range = new NSRange(lastIdx, objectCountThisBatch);
                        _logger.info("Enabling unlimited " + CustomField.friendlyEntityNameForType(entityType).toLowerCase()
                                + " for " + lastIdx + "-" +(lastIdx+objectCountThisBatch)+ " of " + objectCount + " objects...");
                        // A final copy of the range for the inner class to capture. `range` itself
                        // is reassigned on every loop pass.
                        final NSRange batchRange = range;
                        TemporaryEditingContext.execute(new TemporaryEditingContext.Client() {
                            public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                // Copies only this batch's objects into the nested context, so
                                // each nested context holds at most 1000 containers and their
                                // custom field records.
                                NSArray curObjects = EOUtilities.localInstancesOfObjects(ec, _objects.subarrayWithRange(batchRange));
                                for (Enumeration enumeration = curObjects.objectEnumerator(); enumeration.hasMoreElements();) {
                                    CustomFieldsContainer container = (CustomFieldsContainer)enumeration.nextElement();
                                    // a failure here is logged with the offending object and rethrown
                                    try {
                                        // Pads this container's custom fields through its handler.
                                        // Every object fetched here has to be a
                                        // CustomFieldsContainer, or the cast above fails.
                                        container.customFieldHandler().customFieldsPaddedHeavy();
                                    } catch (RuntimeException e) {
                                        _logger.error("ERROR while updating " + entityName + " custom fields"
                                                + " (object = " +container + "): " + e, e);
                                        // Rethrowing ends this nested context before its save, so
                                        // the failed batch is not written. Batches that were saved
                                        // earlier stay in the database.
                                        throw e;
                                    }
                                    status.currentCount++;
                                }
                                _logger.info("  Saving changes to database...");
                                // Each batch is saved on its own. A later failure does not undo
                                // earlier batches, and the batches are saved in ascending index
                                // order.
                                ec.saveChanges();
                            }
                        });

                        // Runs a garbage collection between batches, after the nested context has
                        // finished with its batch.
                        System.gc();
                        lastIdx += objectCountThisBatch;
                    }
                }
            });
            System.gc();
            return;
        } catch (Throwable t) {
            // RuntimeExceptions pass through unchanged. Any other Throwable is wrapped in a new
            // RuntimeException that carries only MDSUtils.beautifiedMessageForThrowable's text, so
            // the migration step stops in both cases.
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            } else {
                throw new RuntimeException(MDSUtils.beautifiedMessageForThrowable(t));
            }
        }
    }

    /**
     * Re-keys the connection's old custom1Attribute..custom4Attribute LDAP mappings to new client
     * definitions. It finds each definition through the label the preference used for that old
     * field and stores the mapping under the definition's id as a string. Old fields with no
     * mapping, no label, or no definition with that exact label are skipped.
     */
    private void _migrateLdapConnectionCustomFieldMappings(LdapConnection lc) {
        _logger.info("Updating LDAP connection '" + lc.displayName() + "' (subscriber " + lc.subscriber().id() + ") to use unlimited custom fields...");
        NSArray fieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(lc.preference(), CustomField.CLIENT_TYPE);
        // Entries are added to the dictionary that customFieldAttributesDict() returns. Whether
        // they reach the database depends on that object, which the caller saves through the
        // shared context.
        NSMutableDictionary mappings = lc.customFieldAttributesDict();
        
        // The four old fields are numbered 1 to 4 in the key names. With oldCustomFieldIdx 1, the
        // keys read are "custom2Attribute" on the connection and "clientCustom2Label" on the
        // preference.
        for (int oldCustomFieldIdx = 0; oldCustomFieldIdx < 4; oldCustomFieldIdx++) {
            String oldMapping = (String)lc.valueForKey("custom"+(oldCustomFieldIdx+1) + "Attribute");
            if (oldMapping != null) {
                // get the custom field label for the corresponding field number and search through the field defs
                String oldLabel = (String) lc.preference().valueForKey("clientCustom"+(oldCustomFieldIdx+1)+"Label");
                if (oldLabel != null) {
                    CustomFieldDefinition def = _customFieldDefinitionForLabel(oldLabel, fieldDefs);
                    if (def != null) {
                        // Example: if custom2Attribute holds an LDAP attribute name and
                        // clientCustom2Label matches a definition with id 57, the mapping becomes
                        // "57" pointing to that attribute name.
                        mappings.setObjectForKey(oldMapping, def.id().toString());
                    }
                }
            }
        }
    }

    /**
     * Linear search that returns the first definition whose label equals the given label exactly,
     * case included. It returns null when nothing matches or the label is null. When several
     * definitions share a label, the first one in array order wins. A definition whose own label
     * is null is not handled, because label() is dereferenced directly.
     */
    private CustomFieldDefinition _customFieldDefinitionForLabel(String label, NSArray customFieldDefs) {
        CustomFieldDefinition def = null;
        for (Enumeration enumeration = customFieldDefs.objectEnumerator(); enumeration.hasMoreElements();) {
            CustomFieldDefinition aDef = (CustomFieldDefinition) enumeration.nextElement();
            if (aDef.label().equals(label)) {
                def = aDef;
                break;
            }
        }
        return def;
    }

    /**
     * Returns the old field numbers, from 1 to 4, whose "<prefix>Custom<n>Enabled" preference
     * value is greater than zero. The prefix is chosen by indexing _fieldTypePrefixes with the
     * entity type. Example: for the asset type with Enabled values 1, 0, null, 2, the result is
     * [1, 4].
     */
    private NSArray _getActiveCustomFieldNumbersForType(Preference preference, Number entityType) {
        NSMutableArray attrs = new NSMutableArray();
        String attrName;
        Number enabled;
        for (int i = 0; i < 4; i++) {
            attrName = _fieldTypePrefixes[entityType.intValue()]+"Custom"+(i+1);
            enabled = (Number)preference.valueForKey(attrName+"Enabled");
            if (enabled != null && enabled.intValue() > 0) {
                attrs.addObject(new Integer(i+1));
            }
        }
        return attrs;
    }

    /**
     * Asset fields become hidden from clients. Client and ticket fields keep their old Enabled
     * value, which is reused as the client visibility.
     */
    private Number _newClientVisibilityForOldVisibilityAndType(Number oldVisibility, Number entityType) {
        Number newVisibility = Permission.HIDE;
        if (CustomField.CLIENT_TYPE.equals(entityType) || CustomField.TICKET_TYPE.equals(entityType)) {
            newVisibility = oldVisibility;
        }
        return newVisibility;
    }

    /**
     * For client and ticket fields, REQUIRED is kept and any other value becomes EDIT for techs.
     * Asset fields keep their old Enabled value as the tech visibility.
     */
    private Number _newTechVisibilityForOldVisibilityAndType(Number oldVisibility, Number entityType) {
        Number newVisibility = oldVisibility;
        if (CustomField.CLIENT_TYPE.equals(entityType) || CustomField.TICKET_TYPE.equals(entityType)) {
            if (! Permission.REQUIRED.equals(oldVisibility)) {
                newVisibility = Permission.EDIT;
            }
        }
        return newVisibility;
    }

    /**
     * Creates a CustomFieldDefinition for each enabled old field of this preference and entity
     * type that has no definition with the same label yet. The new definitions are inserted into
     * the preference's own editing context. The caller saves them later.
     */
    private void _migrateCustomFieldDefsForPreferenceAndEntityType(Preference preference, Number entityType) {
        _logger.info("Updating account '" + preference.licenseName() + "' (subscriber " + preference.subscriber().id() + ") to enable unlimited " + CustomField.friendlyEntityNameForType(entityType) + "...");
        NSArray defs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(preference, entityType);
        // New definitions are numbered after the existing ones. Example: with 2 existing
        // definitions and active fields [1, 3], the new definitions get display orders 3 and 4.
        int newFieldNumber = defs.count() + 1;
        NSArray activeCustomFieldNumbers = _getActiveCustomFieldNumbersForType(preference, entityType);

        CustomFieldDefinition newDef;
        Number visibility, fieldNum;
        String attrRoot;
        String options;
        String customFieldLabel;
        for (Enumeration enumeration = activeCustomFieldNumbers.objectEnumerator(); enumeration.hasMoreElements();) {
            fieldNum = (Number) enumeration.nextElement();
            attrRoot = _fieldTypePrefixes[entityType.intValue()]+"Custom"+fieldNum;
            // The old label doubles as the identity check, so renaming a new definition before
            // migration would make the old field look unmigrated.
            customFieldLabel = (String)preference.valueForKey(attrRoot+"Label");

            // check if we've already migrated the entries
            CustomFieldDefinition def = _customFieldDefinitionForLabel(customFieldLabel, defs);
            if (def == null) {
                // The old Enabled value serves as the visibility source for the two visibility
                // helpers below.
                visibility = (Number) preference.valueForKey(attrRoot+"Enabled");
                options = (String) preference.valueForKey(attrRoot+"Selections");
                // Both sides of the preference relationship are set explicitly: setPreference on
                // the definition, and addToCustomFieldDefs on the preference.
                newDef = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(preference.editingContext(), "CustomFieldDefinition");
                newDef.setType(entityType);
                newDef.setPreference(preference);
                preference.addToCustomFieldDefs(newDef);
                newDef.setDisplayOrder(new Integer(newFieldNumber++));
                newDef.setLabel(customFieldLabel);
                newDef.setClientVisibility(_newClientVisibilityForOldVisibilityAndType(visibility, entityType));
                newDef.setTechVisibility(_newTechVisibilityForOldVisibilityAndType(visibility, entityType));
                // Every migrated field becomes a string field. The old Selections value is carried
                // over unchanged as the option list.
                newDef.setDataType(new Integer(CustomFieldDefinition.STRING_TYPE));
                newDef.setCreationTime(new NSTimestamp());                    
                newDef.setOptions(options);
                newDef.setOldCustomFieldNumber(fieldNum);
            }
        }
        
        // Called once per preference and type, even when no definition was created.
        CustomFieldUtils.clearCustomFieldDefsCache();
    }

    /**
     * Links every subscriber to its preference and gives each account an e-mail account. The
     * preference's account is built from the old mail-ticket settings and tied to the locked tech
     * group. Each unlocked tech group without an account gets an empty account.
     */
    public void updateDataToVersion7_3_0_5() {
        _logger.info("Updating to version 7.3.0.5");
		status.setStatus("Enabling e-mail accounts for tech groups...");

        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();

        for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
            Preference aPreference = (Preference) prefEnum.nextElement();
            // Expects a Subscriber whose primary key equals the preference's subscriberId.
            // objectWithPrimaryKey does not return a matching row here, then the next line
            // dereferences null.
            Subscriber aSubscriber = (Subscriber)EOUtilities.objectWithPrimaryKey(ec, "Subscriber", new NSDictionary(aPreference.subscriberId(), "id"));

            // link the subscriber to the preference
            aSubscriber.setPreference(aPreference);

            // set up the default e-mail account if none is set up
            if (aPreference.emailAccount() == null) {
                // The locked tech group fetched here has to exist and have at least one problem
                // type. Its first problem type becomes the default account's problem type.
                TechGroup emailReportGroup = (TechGroup) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "Locked",
                        new NSDictionary(aPreference.subscriberId(), "subscriberId"));
                EmailAccount defaultAccount = new EmailAccount();
                ec.insertObject(defaultAccount);
                defaultAccount.setEmailEnabled(aPreference.emailTicketsEnabled());
                defaultAccount.setMailTicketsEmail(aPreference.oldMailTicketsEmail());
                defaultAccount.setEmailHost(aPreference.mailTicketsHost());
                defaultAccount.setUserName(aPreference.mailTicketsAccount());
                defaultAccount.setPassword(aPreference.mailTicketsPassword());
                defaultAccount.setMailTicketsProtocol(aPreference.mailTicketsProtocol());
                defaultAccount.setSubscriber(aSubscriber);
                defaultAccount.setProblemType((ProblemType) emailReportGroup.problemtypes().objectAtIndex(0));
                // The account is saved once with its attributes. It is then linked on both sides
                // to the locked group and the preference, and saved again. Both saves go through
                // the helper, so a failure in either is only logged.
                saveChangesIgnoringExceptions(ec);
                defaultAccount.addObjectToBothSidesOfRelationshipWithKey(emailReportGroup, "techgroup");
                aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultAccount, "emailAccount");
                saveChangesIgnoringExceptions(ec);
            }

            // loop through all of the tech groups remaining for this subscriber and create accounts as necessary
            NSArray techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TechGroup", "Unlocked",
                    new NSDictionary(aPreference.subscriberId(), "subscriberId"));
            System.out.println("found " + techGroups.count() + " unlocked TechGroups");
            for (Enumeration techGroupEnum = techGroups.objectEnumerator(); techGroupEnum.hasMoreElements();) {
                TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
                // Groups that already have an account are left alone, so running the step again
                // does not add more accounts.
                if (aTechGroup.emailAccount() == null) {
                    EmailAccount emailAccount = new EmailAccount();
                    ec.insertObject(emailAccount);
                    emailAccount.setSubscriber(aSubscriber);
                    saveChangesIgnoringExceptions(ec);
                    emailAccount.addObjectToBothSidesOfRelationshipWithKey(aTechGroup, "techgroup");
                    aTechGroup.addObjectToBothSidesOfRelationshipWithKey(emailAccount, "emailAccount");
                    saveChangesIgnoringExceptions(ec);
                }
            }
            // Progress counts preferences, matching the stopCount set from the preference count.
            status.currentCount++;
        }
    }

    /**
     * Rewrites any LDAP attribute mapping whose value is exactly "ou" to "ou_dn", for every
     * connection. Other values, and null, are not changed.
     */
    public void updateDataToVersion7_3_0_2() {
        _logger.info("Updating to version 7.3.0.2");
		status.setStatus("Updating to version 7.3.0.2...");
        
        String[] mappableAttributes = new String[] {
        	"loginAttribute", "firstNameAttribute", "lastNameAttribute",
			"emailAttribute", "phoneAttribute", "phone2Attribute",
			"locationAttribute", "roomAttribute", "departmentAttribute",
			"fullNameAttribute", "custom1Attribute", "custom2Attribute",
			"custom3Attribute", "custom4Attribute"
        };
        
        NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (Enumeration enumeration = ldapConnections.objectEnumerator(); enumeration.hasMoreElements();) {
            LdapConnection aLdapConnection = (LdapConnection) enumeration.nextElement();
            _logger.info("Defaulting ou mapping to ou_dn for " + aLdapConnection.displayName() + "...");

            // The fourteen mappable keys are read and written through key-value coding, so each
            // name has to be a valid key on LdapConnection.
            for (int i = 0; i < mappableAttributes.length; i++) {
                Object obj = aLdapConnection.valueForKey(mappableAttributes[i]);
                if ("ou".equals(obj)) {
                    aLdapConnection.takeValueForKey("ou_dn", mappableAttributes[i]);
                }
            }
		    // Saved once per connection, so a failed save affects only that connection's changes.
		    saveChangesIgnoringExceptions(ec);
		}
    }

    /**
     * Overwrites both client e-mail instruction messages on every preference, even where custom
     * text already exists. The <ticket_id> placeholder is kept literally in the stored text.
     */
    public void updateDataToVersion7_2_2_1() {
        _logger.info("Updating to version 7.2.2.1");
		status.setStatus("Updating to version 7.2.2.1...");

		String addNoteMsg = "REPLACE THIS TEXT WITH YOUR NOTE FOR TICKET <ticket_id>. Do not include your signature.";
		String cancelTktMsg = "Send this message to cancel Ticket <ticket_id>. The message body will be ignored.";
		
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
			Preference aPreference = (Preference) prefEnum.nextElement();
			aPreference.setClientEmailAddNoteMessage(addNoteMsg);
			aPreference.setClientEmailCancelTktMessage(cancelTktMsg);
		}
	    saveChangesIgnoringExceptions(ec);
    }

    /**
     * Adds database foreign-key constraints for every to-one relationship in every model of the
     * default model group. The SQL comes from the adaptor's synchronization factory. The step is
     * skipped when the inherited isInitializingDatabase() returns true.
     */
    public void updateDataToVersion7_2_0_1() {
        _logger.info("Updating to version 7.2.0.1");
		status.setStatus("Creating indexes for foreign keys...");

		if (! isInitializingDatabase()) {
			// create foreign key constraints and indexes for the to-one
			// relationships of an existing database
			EOAdaptor adaptor = MDSDatabaseUtils.adaptorChannelForOnlyModel().adaptorContext().adaptor();
			EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();
			for (Enumeration modelsEnum = EOModelGroup.defaultGroup().models().objectEnumerator(); modelsEnum.hasMoreElements();) {
				EOModel model = (EOModel) modelsEnum.nextElement();

				for (Enumeration entitiesEnum = model.entities().objectEnumerator(); entitiesEnum.hasMoreElements();) {
					EOEntity entity = (EOEntity) entitiesEnum.nextElement();

					for (Enumeration relationshipsEnum = entity.relationships().objectEnumerator(); relationshipsEnum.hasMoreElements();) {
						EORelationship relationship = (EORelationship) relationshipsEnum.nextElement();
						// To-many relationships are skipped; only the to-one side gets constraint
						// statements generated.
						if (! relationship.isToMany()) {
							NSArray fkStatements = syncFactory.foreignKeyConstraintStatementsForRelationship(relationship);
							_logger.info("Creating foreign key constraints and indexes for " + entity.name() + "." + relationship.name() + "...");

							// Each relationship's statements run on their own, and failures are
							// logged at info level. One relationship that fails does not stop
							// constraints from being created for the others.
							try {
								MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(fkStatements);
							} catch (Exception e) {
								_logger.info("Exception occured while attempting to create index: " + e, e);
							}
						}
					}
				}
			}
		}
    } 

    /**
     * Does three things. Each account gets a "Resolved" status type, its resolved greeting, and
     * any missing ticket or asset permission. Every ticket with no status times gets an initial
     * open-status time. History entries from the "NullTech" fetch get the ticket's client reporter
     * as their client.
     */
    public void updateDataToVersion7_1_0_8() {
        _logger.info("Updating to version 7.1.0.8");
        // Hosted installs get a per-account status line further down instead of this generic one.
        if (!AppProperties.isHosted()) {
            status.setStatus("Updating to version 7.1.0.8");
        }
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();
        for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
            Preference aPreference = (Preference) prefEnum.nextElement();
            // Only accounts without a resolved status type get a new one, so running the step
            // again does not add another "Resolved" type.
            if (aPreference.statusTypeResolved() == null) {
                NSArray existingStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
                StatusType resolvedStatus = new StatusType();
                ec.insertObject(resolvedStatus);
                resolvedStatus.setStatusTypeName("Resolved");
                resolvedStatus.setSubscriber(aPreference.subscriber());
                resolvedStatus.setSubscriberId(aPreference.subscriber().id());
                resolvedStatus.setDeleted(new Integer(0));
                resolvedStatus.setCountTime(new Integer(0));
                // The new type goes after the account's existing ones. Example: with 5 status
                // types from the "StatusTypes" fetch, "Resolved" gets display order 6.
                resolvedStatus.setDisplayOrder(new Integer(existingStatusTypes.count() + 1));
                aPreference.setStatusTypeResolved(resolvedStatus);
                aPreference.setEmailGreetingResolvedTicket("<first_name>, "
                        + "thank you for using the help desk. Your ticket (<ticket_id>) has been resolved.\n\n"
                        + "Please confirm the resolution.\n");
            }
            // The ticket and asset permission objects are created with their default values and
            // linked on both sides of the preference's relationship.
            if (aPreference.ticketPermission() == null) {
                TicketPermission tp = new TicketPermission();
                ec.insertObject(tp);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(tp, "ticketPermission");
            }
            if (aPreference.assetPermission() == null) {
                AssetPermission ap = new AssetPermission();
                ec.insertObject(ap);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(ap, "assetPermission");
            }
            saveChangesIgnoringExceptions(ec);
            // loop through all tickets for the subscriber and update the open statustimes
            NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "JobTickets",
                    new NSDictionary(aPreference.subscriberId(), "subscriberId"));
            if (AppProperties.isHosted()) {
                status.setStatus("Updating ticket open times for " + aPreference.licenseName() + "...");
            } else {
                status.setStatus("Updating ticket open times...");
            }
            status.stopCount = tickets.count();
            for (Enumeration ticketsEnum = tickets.objectEnumerator(); ticketsEnum.hasMoreElements();) {
                JobTicket aJobTicket = (JobTicket) ticketsEnum.nextElement();
                NSArray ticketStatusTimes = aJobTicket.ticketStatusTimes();
                // Only tickets with no status-time rows get one; tickets that already have any are
                // left unchanged. Cancelled tickets are skipped entirely.
                if (ticketStatusTimes == null || ticketStatusTimes.count() < 1) {
                    if (!aJobTicket.isCancelled()) {
                        TicketStatusTime newOpenStatusTime = (TicketStatusTime) EOUtilities.createAndInsertInstance(ec, "TicketStatusTime");
                        aJobTicket.addObjectToBothSidesOfRelationshipWithKey(newOpenStatusTime, "ticketStatusTimes");
                        newOpenStatusTime.setStatusType(aPreference.statusTypeOpen());
                        // open time runs until the close date for closed tickets, otherwise until now
                        NSTimestamp updateTime = new NSTimestamp();
                        // Open time is counted in work minutes on the ticket's work calendar,
                        // starting at the report date. It ends at closeDate for closed tickets and
                        // at the current time for all others.
                        WorkCalendar startCalendar = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
                        long openMinutes;
                        if (aJobTicket.isClosed()) {
                            openMinutes = startCalendar.minutesOfWorkTimeUntilDate(aJobTicket.closeDate());
                        } else {
                            openMinutes = startCalendar.minutesOfWorkTimeUntilDate(updateTime);
                        }
                        newOpenStatusTime.setTotalTimeAsOfLastUpdate(new Long(openMinutes));
                        // lastStatusUpdateTime is set to the same moment used as the end point for
                        // open tickets, so the stored total and the update time agree.
                        aJobTicket.setLastStatusUpdateTime(updateTime);
                    }
                }
                // A direct save after each ticket, so a failure stops the whole step. Tickets
                // saved before the failure keep their changes.
                ec.saveChanges();
                status.currentCount++;
            }
        }
        // The "NullTech" fetch is called with no bindings. Entries whose ticket has no client
        // reporter are left unchanged. Each entry that does change is saved directly, one at a
        // time.
        NSArray historyEntries = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "HistoryEntry", "NullTech", null);
        status.setStatus("Updating ticket histories...");
        status.stopCount = historyEntries.count();
        for (Enumeration enumerator = historyEntries.objectEnumerator(); enumerator.hasMoreElements();) {
            HistoryEntry aHistoryEntry = (HistoryEntry) enumerator.nextElement();
            if (aHistoryEntry.jobticket().clientReporter() != null) {
                aHistoryEntry.setClient(aHistoryEntry.jobticket().clientReporter());
                ec.saveChanges();
            }
            status.currentCount++;
        }
    }

	/**
	 * Merges duplicate asset models within a subscriber. Two models are duplicates when they share
	 * the same asset type, manufacturer and name. The first one the loop reaches is kept; each
	 * duplicate has its assets moved to it and is then marked deleted.
	 */
	public void updateDataToVersion7_1_0_5() {
		_logger.info("Updating to version 7.1.0.5");
        status.setStatus("Cleaning up any duplicate models...");
		NSArray models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", new NSDictionary());
        status.stopCount = models.count();
        for (Enumeration enumeration = models.objectEnumerator(); enumeration.hasMoreElements();) {
            Model aModel = (Model) enumeration.nextElement();
            _logger.info("Model ID: " + aModel.modelId());
            // The count goes up before the skip checks, so skipped models still advance the
            // progress bar.
            status.currentCount++;
            // Models already marked deleted are skipped. That includes duplicates marked earlier
            // in this same loop, which are the same objects in `ec`. Example: with identical
            // models A, B and C, processing A moves B's and C's assets to A and marks B and C
            // deleted; when the loop reaches B and C, it skips them.
            if (new Integer(1).equals(aModel.deleted())) {
                continue;
            }
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(aModel.subscriberId(), "subscriberId");
            Object assetTypeBinding = aModel.assettype();
            // NullValue is bound instead of null so that the qualifier compares against null
            // rather than dropping the asset type or manufacturer condition.
            if (assetTypeBinding == null) assetTypeBinding = NSKeyValueCoding.NullValue;
            bindings.setObjectForKey(assetTypeBinding, "assetType");
            Object mfrBinding = aModel.manufacturer();
            if (mfrBinding == null) mfrBinding = NSKeyValueCoding.NullValue;
            bindings.setObjectForKey(mfrBinding, "manufacturer");
            Object modelNameBinding = aModel.modelName();
            // Models without a name are not checked for duplicates at all.
            if (modelNameBinding == null) continue;
            bindings.setObjectForKey(modelNameBinding, "modelName");
            NSArray dups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", bindings);
            for (Enumeration dupEnum = dups.objectEnumerator(); dupEnum.hasMoreElements();) {
            	Model dupModel = (Model) dupEnum.nextElement();
            	// The fetch returns the model itself too. Identity equality inside the shared
            	// context excludes it.
            	if (! dupModel.equals(aModel)) {
            		_logger.info("Removing duplicate model: " + dupModel);
            		// Each asset is repointed to the kept model through setModel before the
            		// duplicate is marked deleted, so no asset is left pointing at a deleted
            		// model.
            		if (dupModel.assets() != null && dupModel.assets().count() > 0) {
            			for (Enumeration assetEnum = dupModel.assets().objectEnumerator(); assetEnum.hasMoreElements();) {
                			Asset anAsset = (Asset) assetEnum.nextElement();
                			anAsset.setModel(aModel);
            			}
            		}
            		dupModel.setDeleted(new Integer(1));
    			}
    		}
        }
        saveChangesIgnoringExceptions(ec);
    }

    public void updateDataToVersion7_0_2_9() {
        _logger.info("Updating to version 7.0.2.9");
        status.setStatus("Updating data to version 7.0.2.9");
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();
        for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
            Preference aPreference = (Preference) prefEnum.nextElement();
            _logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
            if (aPreference.clientPermission() == null) {
                _logger.debug("clientPermission() is null");
                ClientPermission cp = new ClientPermission();
                ec.insertObject(cp);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
                _logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
            }
            status.currentCount++;
        }
        saveChangesIgnoringExceptions(ec);
    }

    /**
     * Creates a default ClientPermission for each preference that lacks one. The null check makes
     * repeated runs harmless.
     */
    public void updateDataToVersion7_0_1_12() {
        _logger.info("Updating to version 7.0.1.12");
        status.setStatus("Updating data to version 7.0.1.12");
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();
        for (Enumeration prefEnum = preferences.objectEnumerator(); prefEnum.hasMoreElements();) {
            Preference aPreference = (Preference) prefEnum.nextElement();
            _logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
            if (aPreference.clientPermission() == null) {
                _logger.debug("clientPermission() is null");
                ClientPermission cp = new ClientPermission();
                ec.insertObject(cp);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
                _logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
            }
            status.currentCount++;
        }
        saveChangesIgnoringExceptions(ec);
    }

    /**
     * Links every client whose stored base DN matches a connection's normalized base DN and
     * subscriber to that LDAP connection. The match is made by the "ClientsWithBaseDN" fetch.
     */
    public void updateDataToVersion7_0_1_8() {
        _logger.info("Updating to version 7.0.1.8");
        status.setStatus("Updating data to version 7.0.1.8");
        NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (Enumeration enumeration = ldapConnections.objectEnumerator(); enumeration.hasMoreElements();) {
            LdapConnection aLdapConnection = (LdapConnection) enumeration.nextElement();
            _logger.info("Updating client relationships for " + aLdapConnection.displayName() + "...");
            status.setStatus("Updating client relationships for " + aLdapConnection.displayName() + "...");
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(aLdapConnection.normalizedBaseDN(), "normalizedBaseDN");
            bindings.setObjectForKey(aLdapConnection.subscriber().id(), "subscriberId");
            NSArray clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "ClientsWithBaseDN", bindings);
            // stopCount is reset for each connection's client list; currentCount keeps increasing
            // across connections.
            status.stopCount = clients.count();
            for (Enumeration clientsEnum = clients.objectEnumerator(); clientsEnum.hasMoreElements();) {
                Client aClient = (Client) clientsEnum.nextElement();
                aClient.setLdapConnection(aLdapConnection);
                status.currentCount++;
            }
        }
    }

	/**
	 * Backfills creationDate from the note's date wherever creationDate is null.
	 */
	public void updateDataToVersion7_0_1_7() {
		_logger.info("Updating to version 7.0.1.7");
        status.setStatus("Updating data to version 7.0.1.7");
        NSArray techNotes = EOUtilities.objectsForEntityNamed(ec, "TechNote");
        status.stopCount = techNotes.count();
        for (Enumeration tnEnum = techNotes.objectEnumerator(); tnEnum.hasMoreElements();) {
        	TechNote tn = (TechNote) tnEnum.nextElement();
        	if (tn.creationDate() == null) tn.setCreationDate(tn.date());
        	status.currentCount++;
        }
        saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Does three things: sets each asset's hasClients flag from its current client count, deletes
	 * every saved query, and gives LDAP connections without an authentication type the SIMPLE
	 * type.
	 */
	public void updateDataToVersion7_0_1() {
		_logger.info("Updating to version 7.0.1");
        status.setStatus("Updating data to version 7.0.1");
		NSArray assets = EOUtilities.objectsForEntityNamed(ec, "Asset");
		for (Enumeration enumeration = assets.objectEnumerator(); enumeration.hasMoreElements();) {
			Asset aAsset = (Asset) enumeration.nextElement();
			_logger.debug("Asset: " + aAsset.assetId());
			// Example: an asset with 2 clients gets 1; an asset with 0 clients gets 0. The flag is
			// rewritten even when it is already set.
			if (aAsset.clients().count() != 0) {
				aAsset.setHasClients(new Integer(1));
			} else {
				aAsset.setHasClients(new Integer(0));
			}
			// Saves after each asset, so a failed save affects only that asset.
			saveChangesIgnoringExceptions(ec);
		}
		NSArray queries = EOUtilities.objectsForEntityNamed(ec, "Query");
		for (Enumeration queryEnum = queries.objectEnumerator(); queryEnum.hasMoreElements();) {
			Query aQuery = (Query) queryEnum.nextElement();
			// Every Query row is deleted unconditionally. The deletions are written by the save at
			// the end of the step.
			ec.deleteObject(aQuery);
		}
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
		for (Enumeration connectionEnum = ldapConnections.objectEnumerator(); connectionEnum.hasMoreElements();) {
			LdapConnection aConnection = (LdapConnection) connectionEnum.nextElement();
			if (aConnection.authenticationTypeId() == null) {
				aConnection.setAuthenticationTypeId(new Integer(LdapConnection.SIMPLE));
			}
		}
		saveChangesIgnoringExceptions(ec);
	}

    /**
     * Turns each ticket's legacy work and travel time into hidden tech notes, and enables e-mail
     * tickets where the old settings suggest it. The work is done one account at a time, with a
     * save and refault after each account.
     */
    public void updateDataToVersion7_0_0() {
        _logger.info("Updating to version 7.0.0");
        status.setStatus("Updating data to version 7.0.0");
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            _logger.info("Creating billing/travel tech notes for " + aPreference.licenseName());
            // Hosted accounts are enabled only when emailDaemonTimeoutCounter is 0, and that value
            // has to be non-null. Other installs are enabled when a mail host is set.
            if (AppProperties.isHosted()) {
                if (aPreference.emailDaemonTimeoutCounter().intValue() == 0) {
                    aPreference.setEmailTicketsEnabled(new Integer(1));
                }
            } else if (aPreference.mailTicketsHost() != null) {
                aPreference.setEmailTicketsEnabled(new Integer(1));
            }
            saveChangesIgnoringExceptions(ec);
            Tech assignedTech = null;
            NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
            NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
            Enumeration techEnum = techs.objectEnumerator();
            // Only the first tech from the "Technicians" fetch is checked. If that tech is not an
            // admin, assignedTech stays null even when another admin exists, and the warning below
            // is logged.
            if (techEnum.hasMoreElements()) {
                Tech aTech = (Tech) techEnum.nextElement();
                if (aTech.isAdmin()) {
                    assignedTech = aTech;
                }
            }
            if (assignedTech == null) {
                _logger.warn("Could not get assigned tech for subscriber " + aPreference.licenseName());
            }
            NSArray tickets = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "ticketsWithTimeOrTravel", dict);
            status.currentCount = 0;
            status.stopCount = tickets.count();
            for (Enumeration ticketEnum = tickets.objectEnumerator(); ticketEnum.hasMoreElements();) {
                JobTicket aJobTicket = (JobTicket) ticketEnum.nextElement();
                // A ticket with both work time and travel time gets two notes. A ticket whose
                // jobTime is 0 or less gets no work note; jobTime and travelTime have to be
                // non-null.
                if (aJobTicket.jobTime().intValue() > 0) {
                    TechNote aTechNote = new TechNote();
                    ec.insertObject(aTechNote);
                    aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
                    aTechNote.setNoteText("Converted Work Time");
                    // The note is dated at the ticket's last update, or at its report date when
                    // the ticket was never updated.
                    aTechNote.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
                    aTechNote.setBillingMinutes(aJobTicket.jobTime());
                    aTechNote.setHidden(new Integer(1));
                    if (aJobTicket.__billingRate() != null) {
                        aTechNote.setBillingRate(aJobTicket.__billingRate());
                    }
                    // The cost is calculated after the billing rate is set, so a ticket without a
                    // rate gets a cost from whatever default the note uses.
                    aTechNote.calculateNoteCost();
                    if (aJobTicket.clientTech() != null) {
                        aTechNote.setClientTech(aJobTicket.clientTech());
                    } else {
                        // Falls back to the account's admin tech found above, which may be null
                        // when no admin was found.
                        aTechNote.setClientTech(assignedTech);
                    }
                }
                if (aJobTicket.travelTime().intValue() > 0) {
                    TechNote aTechNote = new TechNote();
                    ec.insertObject(aTechNote);
                    aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
                    aTechNote.setNoteText("Converted Travel Time");
                    aTechNote.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
                    aTechNote.setBillingMinutes(aJobTicket.travelTime());
                    aTechNote.setHidden(new Integer(1));
                    if (aJobTicket.__travelRate() != null) {
                        aTechNote.setBillingRate(aJobTicket.__travelRate());
                        // A rate used for travel is marked as a travel rate on the shared rate
                        // object, which affects every ticket using that rate.
                        aJobTicket.__travelRate().setIsTravel(new Integer(1));
                    }
                    aTechNote.calculateNoteCost();
                    if (aJobTicket.clientTech() != null) {
                        aTechNote.setClientTech(aJobTicket.clientTech());
                    } else {
                        aTechNote.setClientTech(assignedTech);
                    }
                }
                // The ticket's cost and job time are recalculated after its notes are attached, so
                // the totals include the converted minutes.
                aJobTicket.__calculateJobCost();
                aJobTicket.updateJobTimeValue();
                _logger.info("Saving ticket " + aJobTicket.jobTicketId());
                status.currentCount++;
            }
            saveChangesIgnoringExceptions(ec);
            // Refaulting after each account means the next account's fetches start without this
            // account's objects cached.
            ec.refaultAllObjects();
        }
    }

    /**
     * Fills in SMS alert defaults for techs. Normalizes the reminder and due settings of priority
     * types. Gives every priority type that has no alerts three alert levels, each with three
     * conditions. Levels 1 and 3 also get a not-completed threshold taken from the account's
     * yellow and red hours.
     */
    public void updateDataToVersion6_4_2() {
        _logger.info("Updating to version 6.4.2");
        status.setStatus("Updating data to version 6.4.2");
        NSArray techs = EOUtilities.objectsForEntityNamed(ec, "Tech");
        for (Enumeration techsEnum = techs.objectEnumerator(); techsEnum.hasMoreElements();) {
            Tech aTech = (Tech) techsEnum.nextElement();
            if (aTech.smsRepeatingAlerts() == null) aTech.setSmsRepeatingAlerts(new Integer(0));
            // The alert threshold comes from the old flags: a yellow SMS flag of 1 gives level 1,
            // and anything else (a red flag of 1, or neither flag) gives level 3.
            if (aTech.smsThresholdAlertLevel() == null) {
                if (new Integer(1).equals(aTech.sendSMSForYellow())) {
                    aTech.setSmsThresholdAlertLevel(new Integer(1));
                } else if (new Integer(1).equals(aTech.sendSMSForRed())) {
                    aTech.setSmsThresholdAlertLevel(new Integer(3));
                } else {
                    aTech.setSmsThresholdAlertLevel(new Integer(3));
                }
            }
        }
        NSArray priorityTypes = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
        for (Enumeration priorityTypesEnum = priorityTypes.objectEnumerator(); priorityTypesEnum.hasMoreElements();) {
            PriorityType aPriorityType = (PriorityType) priorityTypesEnum.nextElement();
            // A stored 0 for the reminder interval or for timeNumber is changed to
            // MDSTimePeriod.NEVER.
            if (new Integer(0).equals(aPriorityType.reminderInterval())) {
                aPriorityType.setReminderInterval(MDSTimePeriod.NEVER);
            }
            if (new Integer(0).equals(aPriorityType.timeNumber())) {
                aPriorityType.setTimeNumber(MDSTimePeriod.NEVER);
            }
            if (aPriorityType.reminderIntervalUnit() == null) {
                aPriorityType.setReminderIntervalUnit(MDSTimePeriod.DAYS);
            }
            // Priority types that already have alerts keep them. The defaults above have still
            // been applied to them.
            if (aPriorityType.alerts() != null && aPriorityType.alerts().count() != 0) continue;
            // Creates levels 1, 2 and 3. Each level has NOT_ASSIGNED, NOT_UPDATED and
            // NOT_COMPLETED conditions with display orders 1, 2 and 3. Every object is inserted
            // and linked on both sides.
            for (int alertLevel = 1; alertLevel <= 3; alertLevel++) {
                Alert anAlert = new Alert();
                ec.insertObject(anAlert);
                anAlert.setPriorityType(aPriorityType);
                aPriorityType.addToAlerts(anAlert);
                anAlert.setLevel(new Integer(alertLevel));
                Condition aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(Condition.NOT_ASSIGNED));
                aCondition.setDisplayOrder(new Integer(1));
                aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(Condition.NOT_UPDATED));
                aCondition.setDisplayOrder(new Integer(2));
                aCondition = new Condition();
                ec.insertObject(aCondition);
                aCondition.setAlert(anAlert);
                anAlert.addToConditions(aCondition);
                aCondition.setConditionType(new Integer(Condition.NOT_COMPLETED));
                aCondition.setDisplayOrder(new Integer(3));
                // At this point aCondition is the third condition, NOT_COMPLETED. Only levels 1
                // and 3 get a time period and tech notification; level 2 keeps the condition's
                // defaults.
                if (alertLevel == 1) {
                    // Casts the account's yellow hours to Integer. The value may be null, which
                    // leaves the due period unchanged.
                    Integer yellowHrs = (Integer) aPriorityType.subscriber().preference().statusYellow();
                    MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(aPriorityType, yellowHrs);
                    // The time period is stored in the condition's argument dictionary under
                    // "timePeriod".
                    aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
                    aCondition.setNotifyTech(new Integer(1));
                } else if (alertLevel == 3) {
                    Integer redHrs = (Integer) aPriorityType.subscriber().preference().statusRed();
                    MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(aPriorityType, redHrs);
                    aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
                    aCondition.setNotifyTech(new Integer(1));
                }
            }
        }
        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Returns the due period of the priority type shortened by the given
     * number of hours, in the unit of the due period and never negative.
     * If the priority type is never due or no hours are given, the due
     * period itself is returned.
     * 
     * @param aPriorityType the priority type we are working with
     * @param hrsRemaining the number of hours to subtract from the due period
     * @return a MDSTimePeriod for un-completed time left
     */
    private MDSTimePeriod notCompletedPeriodForPriorityTypeAndHrsRemaining(PriorityType aPriorityType, Integer hrsRemaining) {
        // Subtracts hrsRemaining hours from the priority type's due period and returns the result
        // in the due period's original unit, never below zero. It converts to minutes on a work
        // calendar starting now, subtracts hrsRemaining × 60, and converts back. A period that is
        // never due, or null hours, returns the due period itself. Example: if 8 hours converts to
        // 480 minutes, 2 yellow hours give 480 − 120 = 360 minutes, converted back to hours; 10
        // red hours give −120, which becomes 0.
        MDSTimePeriod duePeriod = aPriorityType.timePeriodUntilDue();
        if (duePeriod.isNever() || hrsRemaining == null) {
            return duePeriod;
        } else {
        	WorkCalendar cal = aPriorityType.subscriber().preference().newWorkCalendarForTime(new NSTimestamp());
        	Integer originalUnit = duePeriod.unit();
        	MDSTimePeriod alertPeriod = duePeriod.convertedToUnit(MDSTimePeriod.MINUTES, cal, 1);
        	alertPeriod.setAmount(new Integer(alertPeriod.amount().intValue() - (hrsRemaining.intValue() * 60)));
        	alertPeriod.convertToUnit(originalUnit, cal);
        	// The clamp to zero happens after converting back to the original unit, so the amount
        	// is checked in that unit.
        	if (alertPeriod.amount().intValue() < 0) {
        		alertPeriod.setAmount(new Integer(0));
        	}
            return alertPeriod;
        }
    }

    /**
     * Fills each preference's missing host address with this machine's host name, with no port
     * appended.
     */
    public void updateDataToVersion6_4_1_9() {
		_logger.info("Updating to version 6.4.1.9");
	    status.setStatus("Updating data to version 6.4.1.9");

        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            if (aPreference.hostAddress() == null) {
                String host = HostAddressFinder.hostName();
                aPreference.setHostAddress(host);
            }
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

    /**
     * Backfills purchase-order and asset settings, turns on due dates in e-mails and tech-group
     * escalation for every account, and makes each location group's manager the account's first
     * tech.
     */
    public void updateDataToVersion6_4_1_8() {
		_logger.info("Updating to version 6.4.1.8");
	    status.setStatus("Updating data to version 6.4.1.8");

        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements();) {
            Preference aPreference = (Preference) enumeration.nextElement();
            if (aPreference.allowPOEdit() == null) {
                aPreference.setAllowPOEdit(new Integer(0));
            }
            // An account with no asset editing, or editAsset 0, also has asset creation turned
            // off.
            if (aPreference.editAsset() == null || aPreference.editAsset().intValue() == 0) {
                aPreference.setCreateAsset(new Integer(0));
            }
            // These two settings are set to 1 for every account, even where a value already
            // exists.
            aPreference.setShowDueDateInEmail(new Integer(1));
            aPreference.setTechGroupEscalation(new Integer(1));
            NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
            NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
            NSArray locationGroups = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "LocationGroup", "LocationGroups", dict);
            for (Enumeration locationGroupEnum = locationGroups.objectEnumerator(); locationGroupEnum.hasMoreElements();) {
                LocationGroup aLocationGroup = (LocationGroup) locationGroupEnum.nextElement();
                // Every location group of the account gets the same manager: the first tech from
                // the "Technicians" fetch, or null when the account has no techs.
                aLocationGroup.setManager(techs == null || techs.count() == 0 ? null : (Tech) techs.objectAtIndex(0));
            }
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

	/**
	 * Sets specificLocations to 0 on every problem type where it is null.
	 */
	public void updateDataToVersion6_4_1_6() {
		_logger.info("Updating to version 6.4.1.6");
	    status.setStatus("Updating data to version 6.4.1.6");

        NSArray problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration enumeration = problemTypes.objectEnumerator(); enumeration.hasMoreElements();) {
            ProblemType aProblemType = (ProblemType) enumeration.nextElement();
            if (aProblemType.specificLocations() == null) {
            	aProblemType.setSpecificLocations(new Integer(0));
            }
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

    /**
     * Sets every priority type's time unit to HOURS and every location's supervisor-update flag to
     * 0, overwriting existing values. showClient is set to 1 only where it is null.
     */
    public void updateDataToVersion6_4_1() {
		_logger.info("Updating to version 6.4.1");
	    status.setStatus("Updating data to version 6.4.1");

        NSArray priorityTypes = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
        for (Enumeration priorityTypesEnum = priorityTypes.objectEnumerator(); priorityTypesEnum.hasMoreElements();) {
        	PriorityType aPriorityType = (PriorityType) priorityTypesEnum.nextElement();
        	aPriorityType.setTimeUnit(MDSTimePeriod.HOURS);
        }

        NSArray problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration enumeration = problemTypes.objectEnumerator(); enumeration.hasMoreElements();) {
            ProblemType aProblemType = (ProblemType) enumeration.nextElement();
            if (aProblemType.showClient() == null) {
            	aProblemType.setShowClient(new Integer(1));
            }
        }

        NSArray locations = EOUtilities.objectsForEntityNamed(ec, "Location");
        for (Enumeration locationsEnum = locations.objectEnumerator(); locationsEnum.hasMoreElements();) {
        	Location aLocation = (Location) locationsEnum.nextElement();
        	aLocation.setSendSupervisorTktUpdates(new Integer(0));
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

	/**
	 * Copies each preference's email into emailAccountName, overwriting any existing value.
	 */
	public void updateDataToVersion6_4_0_9() {
		_logger.info("Updating to version 6.4.0.9");
	    status.setStatus("Updating data to version 6.4.0.9");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements();) {
        	Preference aPreference = (Preference) preferenceEnum.nextElement();
        	aPreference.setEmailAccountName(aPreference.email());
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

	/**
	 * Disables client custom fields 3 and 4 on every preference, whatever their current setting.
	 */
	public void updateDataToVersion6_4_0_8() {
		_logger.info("Updating to version 6.4.0.8");
	    status.setStatus("Updating data to version 6.4.0.8");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements();) {
        	Preference aPreference = (Preference) preferenceEnum.nextElement();
        	aPreference.setClientCustom3Enabled(new Integer(0));
        	aPreference.setClientCustom4Enabled(new Integer(0));
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

	/**
	 * Fills null alert and HTML e-mail flags on techs with 0, null calendar ranges on preferences
	 * with 3 months each, and a null useHTMLEmailForClients with 0. Values already set are kept.
	 */
	public void updateDataToVersion6_3_5() {
		_logger.info("Updating to version 6.3.5");
	    status.setStatus("Updating data to version 6.3.5");

        NSArray objects = EOUtilities.objectsForEntityNamed(ec, "Tech");
        for (Enumeration enumeration = objects.objectEnumerator(); enumeration.hasMoreElements();) {
        	Tech aTechnician = (Tech) enumeration.nextElement();
            if (aTechnician.sendEmailForRed() == null) aTechnician.setSendEmailForRed(new Integer(0));
            if (aTechnician.sendEmailForYellow() == null) aTechnician.setSendEmailForYellow(new Integer(0));
            if (aTechnician.sendSMSForRed() == null) aTechnician.setSendSMSForRed(new Integer(0));
            if (aTechnician.sendSMSForYellow() == null) aTechnician.setSendSMSForYellow(new Integer(0));
            if (aTechnician.useHTMLEmail() == null) aTechnician.setUseHTMLEmail(new Integer(0));
		}

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements();) {
        	Preference aPreference = (Preference) preferenceEnum.nextElement();
            if (aPreference.calendarFutureMonths() == null) aPreference.setCalendarFutureMonths(new Integer(3));
            if (aPreference.calendarPreviousMonths() == null) aPreference.setCalendarPreviousMonths(new Integer(3));
            if (aPreference.useHTMLEmailForClients() == null) aPreference.setUseHTMLEmailForClients(new Integer(0));
        }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

	/**
	 * Sets the due-date override flag on tickets that have none. Tickets with manual due hours get
	 * the flag set to 1 and a dueDateOverride computed from their report date; all others get 0.
	 */
	public void updateDataToVersion6_3_4_4() {
		_logger.info("Updating to version 6.3.4.4");
	    status.setStatus("Updating data to version 6.3.4.4...");
	    
	    NSArray objects = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
	    status.stopCount = objects.count();
	    for (Enumeration enumeration = objects.objectEnumerator(); enumeration.hasMoreElements();) {
	    	JobTicket aJobTicket = (JobTicket) enumeration.nextElement();
	    	if (aJobTicket.useDueDateOverrideInteger() == null) {
		        if (aJobTicket.dueHoursManual() == null) {
		        	aJobTicket.setUseDueDateOverrideInteger(new Integer(0));
		        } else {
		        	aJobTicket.setUseDueDateOverrideInteger(new Integer(1));
		        	// The due date is dueHoursManual × 60 work minutes after the report date,
		        	// counted on the ticket's work calendar. Example: 4 manual hours places the
		        	// override 240 work minutes after the report date.
		        	WorkCalendar openDateCal = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
		        	WorkCalendar dueDateCal = openDateCal.calendarForWorkMinutesAhead(aJobTicket.dueHoursManual().intValue() * 60);
		        	aJobTicket.setDueDateOverride(new NSTimestamp(dueDateCal.getTime()));
		        }
		    }
	    	status.currentCount++;
    	}

	    status.setStatus("Saving changes to database...");
		saveChangesIgnoringExceptions(ec);
	    status.setStatus("Refaulting objects...");
		ec.refaultAllObjects();
	}
	
	/**
	 * Sets detectSchema to 1 on LDAP connections where it is null.
	 */
	public void updateDataToVersion6_3_4_3() {
		_logger.info("Updating to version 6.3.4.3");
	    status.setStatus("Updating data to version 6.3.4.3...");

	    NSArray objects = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
	    for (Enumeration enumeration = objects.objectEnumerator(); enumeration.hasMoreElements();) {
	    	LdapConnection aLdapConnection = (LdapConnection) enumeration.nextElement();
		    if (aLdapConnection.detectSchema() == null) {
		        aLdapConnection.setDetectSchema(new Integer(1));
		    }
	    }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}
	
	/**
	 * Sets allowBugReports to 1 on preferences where it is null.
	 */
	public void updateDataToVersion6_3_3_2() {
		_logger.info("Updating to version 6.3.3.2");
	    status.setStatus("Updating data to version 6.3.3.2...");

	    NSArray objects = EOUtilities.objectsForEntityNamed(ec, "Preference");
	    for (Enumeration enumeration = objects.objectEnumerator(); enumeration.hasMoreElements();) {
	    	Preference aPreference = (Preference) enumeration.nextElement();
	        if (aPreference.allowBugReports() == null) {
	        	aPreference.setAllowBugReports(new Integer(1));
	        }
	    }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}
	
	/**
	 * Defaults useFullNameAttribute to 0 on LDAP connections. It also gives every LDAP-linked
	 * client without a base DN the normalized base DN of the first connection in fetch order.
	 */
	public void updateDataToVersion6_3_2_5() {
		_logger.info("Updating to version 6.3.2.5");
	    status.setStatus("Updating data to version 6.3.2.5...");

	    NSArray entities;
	    Enumeration enumeration;

	    // Add default to useFullNameAttribute for each LDAP connection
	    LdapConnection firstLdapConnection = null;
	    enumeration = (entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection")).objectEnumerator();
	    while (enumeration.hasMoreElements()) {
	    	LdapConnection lc = (LdapConnection) enumeration.nextElement();
	    	// Remembers the first connection in fetch order. Its base DN is the only one given to
	    	// clients below.
	    	if (firstLdapConnection == null) firstLdapConnection = lc;
	        if (lc.useFullNameAttribute() == null) {
	        	lc.setUseFullNameAttribute(new Integer(0));
	        }
	    }

	    // Update baseDN of existing LDAP-linked clients
	    if (firstLdapConnection != null) {
	    	entities = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "LdapClients", null);
	    	String normalizedBaseDN = firstLdapConnection.normalizedBaseDN();
		    enumeration = entities.objectEnumerator();
		    while (enumeration.hasMoreElements()) {
		    	Client client = (Client) enumeration.nextElement();
		    	if (client.baseDN() == null) {
		        	client.setBaseDN(normalizedBaseDN);
		    	}
		    }
	    }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}
	
	/**
	 * Fills missing LDAP connection settings: the default schema id, sync flags of 1, an auto-sync
	 * minute of 180, and auto-sync day flags of 0. Values already set are kept.
	 */
	public void updateDataToVersion6_2_8_3() {
		_logger.info("Updating to version 6.2.8.3");
	    status.setStatus("Updating data to version 6.2.8.3...");

	    NSArray entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
	    for (Enumeration enumeration = entities.objectEnumerator(); enumeration.hasMoreElements();) {
	    	LdapConnection lc = (LdapConnection) enumeration.nextElement();
	        if (lc.schemaId() == null) {
        		lc.setSchemaId(new Integer(LdapConnection.DEFAULT_SCHEMA));
        	}
	        if (lc.syncDepartments() == null) {
        		lc.setSyncDepartments(new Integer(1));
        	}
	        if (lc.syncLocations() == null) {
        		lc.setSyncLocations(new Integer(1));
        	}
	        if (lc.syncRooms() == null) {
        		lc.setSyncRooms(new Integer(1));
        	}
	        if (lc.autoSyncMinuteOfDay() == null) {
        		lc.setAutoSyncMinuteOfDay(new Integer(180));
        	}
	        if (lc.autoSyncDaysFlags() == null) {
        		lc.setAutoSyncDaysFlags(new Integer(0));
        	}
	    }

		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}
	
	/**
	 * Runs several passes, each followed by a save and a refault. It sets defaults on priority
	 * types and works out their reminder intervals, stamps tickets with a last-reminder date, sets
	 * defaults on status types, fills each preference's default status and priority types, derives
	 * mail-ticket settings from each preference's email, and converts purchase-order prices to
	 * decimals.
	 */
	public void updateDataToVersion6_2_6() {
		_logger.info("Updating to version 6.2.6");
        status.statusStr = "Updating data to version 6.2.6...";
        Enumeration enumeration;
        NSArray types = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
        for (enumeration = types.objectEnumerator(); enumeration.hasMoreElements();) {
            PriorityType pt = (PriorityType) enumeration.nextElement();
            if (pt.deleted() == null) {
	            pt.setDeleted(new Integer(0));
            }
            if (pt.displayOrder() == null) {
            	// Missing display orders take the type's own id, so the existing id order becomes
            	// the display order.
            	pt.setDisplayOrder(pt.priorityTypeId());
            }
            if (pt.subscriberId() == null) {
                pt.setSubscriberId(new Integer(1));
            }
            // Priority types with ids 1, 2 and 3 get time numbers 8, 16 and 24, overwriting any
            // stored value.
            if (pt.priorityTypeId().intValue() == 1) {
                pt.setTimeNumber(new Integer(8));
            }
            if (pt.priorityTypeId().intValue() == 2) {
                pt.setTimeNumber(new Integer(16));
            }
            if (pt.priorityTypeId().intValue() == 3) {
                pt.setTimeNumber(new Integer(24));
            }
            // The interval comes from the single preference when exactly one exists; otherwise it
            // is 1. With reminders enabled, the interval is copied only when reminderUnit is 2 and
            // an interval is set, and is 0 otherwise. With reminders disabled, the stored interval
            // is divided by 24 using integer division, with a minimum of 1. Example: 36 gives 1,
            // and 12 gives 0, which becomes 1. A null interval gives 0.
            if (pt.reminderInterval() == null) {
            	int interval = 0;
            	Preference aPreference;
                // The preference list is fetched again for each priority type that has no reminder
                // interval.
                NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
            	if (preferences.count() != 1) {
                	interval = 1;
    	        } else {
    	            aPreference = (Preference) preferences.objectAtIndex(0);
    	            // reminderEnabled and reminderUnit have to be non-null here, because both are
    	            // read with intValue().
    	            if (aPreference.reminderEnabled().intValue() == 1) {
    	                if (aPreference.reminderUnit().intValue() == 2 && aPreference.reminderInterval() != null) {
    	                	interval = aPreference.reminderInterval().intValue();
    	                }
    	            } else {
    	            	if (aPreference.reminderInterval() != null) {
    	            		interval = aPreference.reminderInterval().intValue() / 24;
    	            		if (interval == 0) interval = 1;
    	            	} else {
    	            		interval = 0;
    	            	}
    	            }
                }
            	pt.setReminderInterval(new Integer(interval));
            }
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
        
        NSArray jobTicketsWithoutLastReminderDate = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
        this.status.statusStr = "Adding last-reminder date to tickets...";
        this.status.currentCount = 0;
        this.status.stopCount = jobTicketsWithoutLastReminderDate.count();
        for (enumeration = jobTicketsWithoutLastReminderDate.objectEnumerator(); enumeration.hasMoreElements();) {
            JobTicket aJobTicket = (JobTicket) enumeration.nextElement();
            if (aJobTicket.lastReminderDate() == null) {
            	aJobTicket.setLastReminderDate(new NSTimestamp());
            }
            this.status.currentCount++;
            // Yields the thread every 100 tickets, for example after tickets 100, 200 and 300, so
            // other threads get a chance to run during a long pass.
            if (this.status.currentCount % 100 == 0) {
                Thread.yield();
            }
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
        
        this.status.statusStr = "Enabling custom status types...";
        this.status.currentCount = 0;
        this.status.stopCount = 0;
        types = EOUtilities.objectsForEntityNamed(ec, "StatusType");
        for (enumeration = types.objectEnumerator(); enumeration.hasMoreElements();) {
            StatusType type = (StatusType) enumeration.nextElement();
            if (type.subscriberId() == null) {
            	type.setSubscriberId(new Integer(1));
            }
            if (type.deleted() == null) {
	            type.setDeleted(new Integer(0));
            }
            if (type.displayOrder() == null) {
	            type.setDisplayOrder(type.statusTypeId());
            }
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
        
        this.status.statusStr = "Setting default preferences...";
        NSArray prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
        Preference aPreference;
        for (enumeration = prefs.objectEnumerator(); enumeration.hasMoreElements();) {
            aPreference = (Preference) enumeration.nextElement();
            if (aPreference.statusTypeOpen() == null) {
            	// objectMatchingKeyAndValue throws when no status type, or more than one, has the
            	// name. The exception ends the whole step, because these lookups are not caught.
            	StatusType type = (StatusType) EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Open");
                aPreference.setStatusTypeOpen(type);
            }
            if (aPreference.statusTypeClosed() == null) {
            	StatusType type = (StatusType) EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Closed");
                aPreference.setStatusTypeClosed(type);
            }
            if (aPreference.statusTypeCancelled() == null) {
            	StatusType type = (StatusType) EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Cancelled");
                aPreference.setStatusTypeCancelled(type);
            }
            if (aPreference.defaultPriority() == null) {
            	PriorityType type = (PriorityType) EOUtilities.objectMatchingKeyAndValue(ec, "PriorityType", "priorityTypeName", "Medium");
                aPreference.setDefaultPriority(type);
            }
            // useMyAssets is set to 0 on every preference, overwriting any existing value.
            aPreference.setUseMyAssets(new Integer(0));
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
        
        this.status.statusStr = "Enabling new e-mail settings....";
        prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (enumeration = prefs.objectEnumerator(); enumeration.hasMoreElements();) {
            aPreference = (Preference) enumeration.nextElement();
            if (aPreference.mailTicketsAccount() == null) {
                String user = aPreference.email();
                if (user == null) {
                	user = "";
                } else {
                	int atIdx = 0;
                    if ((atIdx = user.indexOf('@')) != -1) {
                    	user = user.substring(0, atIdx);
                    }
                }
                aPreference.setMailTicketsAccount(user);
            }
            if (aPreference.mailTicketsHost() == null) {
                String address = aPreference.email();
                if (address == null) {
                	address = "";
                } else {
                	int atIdx = 0;
                	if ((atIdx = address.indexOf('@')) != -1) {
                		try {
                			address = address.substring(atIdx + 1);
                		} catch (IndexOutOfBoundsException e) {
                		}
                	}
                }
                aPreference.setMailTicketsHost(address);
            }
            if (aPreference.mailTicketsEmail() == null) {
                aPreference.setMailTicketsEmail(aPreference.email());
            }
            if (aPreference.mailTicketsProtocol() == null) {
                // Missing protocols default to IMAP.
                aPreference.setMailTicketsProtocol(new Integer(EmailAccount.IMAP));
            }
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

        NSArray poItems = EOUtilities.objectsForEntityNamed(ec, "POItem");
        this.status.statusStr = "Converting Purchase Order currencies to decimal...";
        this.status.currentCount = 0;
        this.status.stopCount = poItems.count();
        for (enumeration = poItems.objectEnumerator(); enumeration.hasMoreElements();) {
        	POItem poItem = (POItem) enumeration.nextElement();
            if (poItem.price() == null) {
            	Number oldPrice = poItem.oldPrice();
            	// Only the integer part of the old price is kept, so an old price of 12.75 becomes
            	// 12. A null old price becomes 0.
            	poItem.setPrice(new BigDecimal(oldPrice == null ? 0.0 : oldPrice.intValue()));
            }
            this.status.currentCount++;
        }
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
	}
	
	/**
	 * Changes the format string of the date format displayed as "mm/dd/yyyy". The lookup throws
	 * when no format, or more than one, has that display string; the catch logs the error and the
	 * step continues.
	 */
	public void updateDataToVersion6_2_3() {
		_logger.info("Updating to version 6.2.3");
	    this.status.statusStr = "Updating data to version 6.2.3...";
	    this.status.currentCount = 0;
	    this.status.stopCount = 0;
        try {
	    	DateFormat fixFormat = (DateFormat) EOUtilities.objectMatchingKeyAndValue(ec, "DateFormat", "displayString", "mm/dd/yyyy");
	    	fixFormat.setFormatString("%m/%d/%Y");
	        saveChangesIgnoringExceptions(ec);
	    } catch (Exception e) {
	    	_logger.error("Error while attempting to fix date formatter \"mm/dd/yyyy\": " + e);
	    }
	}
	
	/**
	 * Inserts four date formats. Each pairs the pattern shown to users with a format string built
	 * from % directives: %m is the month, %d the day, %y a two-digit year and %Y a four-digit
	 * year.
	 */
	public void updateDataToVersion6_2_0() {
		_logger.info("Updating to version 6.2.0");
	    this.status.statusStr = "Updating data to version 6.2.0...";
	    this.status.currentCount = 0;
	    this.status.stopCount = 0;
	    
	    DateFormat dateFormat = new DateFormat();
	    insertObjectIgnoringExceptions(ec, dateFormat);
	    dateFormat.setDisplayString("mm/dd/yy");
	    dateFormat.setFormatString("%m/%d/%y");

	    dateFormat = new DateFormat();
	    insertObjectIgnoringExceptions(ec, dateFormat);
	    dateFormat.setDisplayString("mm/dd/yyyy");
	    dateFormat.setFormatString("%m/%d/%Y");

	    dateFormat = new DateFormat();
	    insertObjectIgnoringExceptions(ec, dateFormat);
	    dateFormat.setDisplayString("dd/mm/yy");
	    dateFormat.setFormatString("%d/%m/%y");

	    dateFormat = new DateFormat();
	    insertObjectIgnoringExceptions(ec, dateFormat);
	    dateFormat.setDisplayString("dd/mm/yyyy");
	    dateFormat.setFormatString("%d/%m/%Y");

	    saveChangesIgnoringExceptions(ec);
	}
    
    public void updateDataToVersion6_1_7() {
        _logger.error("Populating initial database records...");
        
        _logger.info("Updating to version 6.1.7");
        this.status.statusStr = "Populating initial database records...";
        this.status.currentCount = 0;
        // stopCount is set before any record is created, and each saved group of records then adds
        // one to currentCount.
        this.status.stopCount = 17;
        
        Subscriber aSubscriber = new Subscriber();
        insertObjectIgnoringExceptions(ec, aSubscriber);
        // The subscriber's id is set explicitly to 1. That is the same value the 6.2.6 step fills
        // into priority and status types that have no subscriberId.
        aSubscriber.setCustomerId(new Integer(1));
        aSubscriber.setActive(new Integer(1));
        aSubscriber.setId(new Integer(1));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        PriorityType priorityType = new PriorityType();
        insertObjectIgnoringExceptions(ec, priorityType);
        priorityType.setPriorityTypeName("Urgent");
        priorityType.setSubscriber(aSubscriber);
        Keyboard.in.pause("About to save changes in 6.1.7 updater..");
        saveChangesIgnoringExceptions(ec);
        Keyboard.in.pause("Done.");

        priorityType = new PriorityType();
        insertObjectIgnoringExceptions(ec, priorityType);
        priorityType.setPriorityTypeName("High");
        priorityType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);

        priorityType = new PriorityType();
        insertObjectIgnoringExceptions(ec, priorityType);
        priorityType.setPriorityTypeName("Medium");
        priorityType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);

        priorityType = new PriorityType();
        insertObjectIgnoringExceptions(ec, priorityType);
        priorityType.setPriorityTypeName("Low");
        priorityType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        
        StatusType statusType = new StatusType();
        insertObjectIgnoringExceptions(ec, statusType);
        statusType.setStatusTypeName("Open");
        statusType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);

        statusType = new StatusType();
        insertObjectIgnoringExceptions(ec, statusType);
        statusType.setStatusTypeName("Pending");
        statusType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
           
        statusType = new StatusType();
        insertObjectIgnoringExceptions(ec, statusType);
        statusType.setStatusTypeName("Closed");
        statusType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);

        statusType = new StatusType();
        insertObjectIgnoringExceptions(ec, statusType);
        statusType.setStatusTypeName("Cancelled");
        statusType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;

        ClientType clientType = new ClientType();
        insertObjectIgnoringExceptions(ec, clientType);
        // Client type ids come from the ClientType constants, so stored ids match what code
        // comparing against ADMIN, TECH and CLIENT expects.
        clientType.setClientTypeId(new Integer(ClientType.ADMIN));
        clientType.setClientType("Administrator");

        clientType = new ClientType();
        insertObjectIgnoringExceptions(ec, clientType);
        clientType.setClientTypeId(new Integer(ClientType.TECH));
        clientType.setClientType("Technician");

        clientType = new ClientType();
        insertObjectIgnoringExceptions(ec, clientType);
        clientType.setClientTypeId(new Integer(ClientType.CLIENT));
        clientType.setClientType("Client");
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        // The preference is linked on both sides to the subscriber. Most feature flags start at 0;
        // the exceptions set to 1 are asset creation, rooms and the use of "my assets". The three
        // greeting templates keep the literal <first_name>, <ticket_id> and <login_url>
        // placeholders.
        Preference aPreference = new Preference();
        insertObjectIgnoringExceptions(ec, aPreference);
        aPreference.setSubscriber(aSubscriber);
        aSubscriber.setPreference(aPreference);
        aPreference.setLicenseName("");
        aPreference.setLicenseKey("");
        aPreference.setUseDepartments(new Integer(0));
        aPreference.setUseDepartmentTechs(new Integer(0));
        aPreference.setSelfEnroll(Preference.SELF_ENROLL_DISABLED);
        aPreference.setClientCustom1Enabled(new Integer(0));
        aPreference.setClientCustom2Enabled(new Integer(0));
        aPreference.setAssetCustom1Enabled(new Integer(0));
        aPreference.setAssetCustom2Enabled(new Integer(0));
        aPreference.setAssetCustom3Enabled(new Integer(0));
        aPreference.setAssetCustom4Enabled(new Integer(0));
        aPreference.setUseMyAssets(new Integer(1));
        aPreference.setReminderEnabled(new Integer(0));
        aPreference.setReminderLevel1(new Integer(1));
        aPreference.setReminderUnit(new Integer(2));
        aPreference.setTicketCustom1Enabled(new Integer(0));
        aPreference.setTicketCustom2Enabled(new Integer(0));
        aPreference.setTicketCustom3Enabled(new Integer(0));
        aPreference.setTicketCustom4Enabled(new Integer(0));
        aPreference.setEditOthersTickets(new Integer(0));
        aPreference.setAllowProfileEdit(new Integer(0));
        aPreference.setEditAssetNumber(new Integer(0));
        aPreference.setCreateAsset(new Integer(1));
        aPreference.setUseRooms(new Integer(1));
        aPreference.setRequireRoom(new Integer(0));
        aPreference.setRoomType(new Integer(1));
        aPreference.setHostAddress(HostAddressFinder.hostName() + ":8081");
        aPreference.setEmailGreetingOpenTicket("<first_name>, "
                + "thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at"
                + "\n\n\t<login_url>\n");
        aPreference.setEmailGreetingClosedTicket("<first_name>, "
                + "thanks for using the help desk. Your ticket (<ticket_id>) has been closed.\n");
        aPreference.setEmailGreetingOtherTicket("<first_name>, "
                + "thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at" 
                + "\n\n\t<login_url>\n");
        aPreference.setAdminHasNeverLoggedIn(new Integer(1));
        aPreference.setLoginMessage("Welcome to the Web Help Desk!<br>To log in, use "
                + "<b>admin</b> for your e-mail address and password.");
        aPreference.setShowLoginMessage(new Integer(1));
        aSubscriber.setPreference(aPreference);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        // The admin tech's password is stored as the output of MD5.encrypt. The tech is locked and
        // uses the ADMIN client type id.
        Tech aTech = new Tech();
        insertObjectIgnoringExceptions(ec, aTech);
        aTech.setSubscriber(aSubscriber);
        aTech.setSubscriber(aSubscriber);
        aTech.setEmail("admin");
        aTech.setUserName("admin");
        aTech.setPassword(MD5.encrypt("admin"));
        aTech.setFirstName("Joe");
        aTech.setLastName("Admin");
        aTech.setClientTypeId(new Integer(ClientType.ADMIN));
        aTech.setOnVacation(new Integer(0));
        aTech.setLocked(new Integer(1));
        aTech.setDeleted(new Integer(0));
        aTech.setSmsEnabled(new Integer(0));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        // The tech group named "E-Mail Reports" is locked and managed by the admin tech.
        // currentDBVersion looks for a group with this exact name.
        TechGroup aTechGroup = new TechGroup();
        insertObjectIgnoringExceptions(ec, aTechGroup);
        aTechGroup.setAutoAssign(new Integer(0));
        aTechGroup.setLocked(new Integer(1));
        aTechGroup.setEmailPref(new Integer(0));
        aTechGroup.setSubscriber(aSubscriber);
        aTechGroup.setName("E-Mail Reports");
        aTechGroup.setManager(aTech);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        Client aClient = new Client();
        insertObjectIgnoringExceptions(ec, aClient);
        aClient.setDeleted(new Integer(0));
        aClient.setFirstName("Demo");
        aClient.setLastName("Client");
        aClient.setEmail("client");
        aClient.setUserName("client");
        aClient.setPassword("client");
        aClient.setLocked(new Integer(0));
        aClient.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        ProblemType aProblemType = new ProblemType();
        insertObjectIgnoringExceptions(ec, aProblemType);
        aProblemType.setDeleted(new Integer(0));
        aProblemType.setTechgroup(aTechGroup);
        aProblemType.setClient(aTech);
        aProblemType.setLocked(new Integer(1));
        aProblemType.setProblemTypeName("E-Mail Report");
        aProblemType.setSubscriber(aSubscriber);
        aProblemType.setSubscriber(aSubscriber);

        ProblemType sampleType = new ProblemType();
        insertObjectIgnoringExceptions(ec, sampleType);
        sampleType.setDeleted(new Integer(0));
        sampleType.setClient(aTech);
        sampleType.setLocked(new Integer(0));
        sampleType.setProblemTypeName("Sample Problem");
        sampleType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;

        AssetStatus aAssetStatus = new AssetStatus();
        insertObjectIgnoringExceptions(ec, aAssetStatus);
        aAssetStatus.setName("Deployed");
        aAssetStatus.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        WarrantyType aWarrantyType = new WarrantyType();
        insertObjectIgnoringExceptions(ec, aWarrantyType);
        aWarrantyType.setDeleted(new Integer(0));
        aWarrantyType.setLengthInDays(new Integer(365));
        aWarrantyType.setWarrantyName("1 Year");
        aWarrantyType.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        LeaseType aLeaseType = new LeaseType();
        insertObjectIgnoringExceptions(ec, aLeaseType);
        aLeaseType.setLeaseType("1 Year");
        aLeaseType.setLengthInDays(new Integer(365));
        aLeaseType.setSubscriber(aSubscriber);
        aLeaseType.setDeleted(new Integer(0));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        LocationGroup aLocationGroup = new LocationGroup();
        insertObjectIgnoringExceptions(ec, aLocationGroup);
        aLocationGroup.setName("Sample Location Group");
        aLocationGroup.setSubscriber(aSubscriber);
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        Location aLocation = new Location();
        insertObjectIgnoringExceptions(ec, aLocation);
        aLocation.setLocationName("Sample Location");
        aLocation.setSubscriber(aSubscriber);
        aLocation.setLocationgroup(aLocationGroup);
        aLocation.setDeleted(new Integer(0));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        Manufacturer aManufacturer = new Manufacturer();
        insertObjectIgnoringExceptions(ec, aManufacturer);
        aManufacturer.setFullName("Sample Manufacturer");
        aManufacturer.setName("Sample");
        aManufacturer.setSubscriber(aSubscriber);
        aManufacturer.setDeleted(new Integer(0));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        AssetType aAssetType = new AssetType();
        insertObjectIgnoringExceptions(ec, aAssetType);
        aAssetType.setAssetType("Sample Type");
        aAssetType.setSubscriber(aSubscriber);
        aAssetType.setDeleted(new Integer(0));
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        // The sample model refers to the sample manufacturer, warranty type and asset type created
        // above, so it has to come after them.
        Model aModel = new Model();
        insertObjectIgnoringExceptions(ec, aModel);
        aModel.setModelName("Model Name");
        aModel.setSubscriber(aSubscriber);
        aModel.setManufacturer(aManufacturer);
        aModel.setWarrantyType(aWarrantyType);
        aModel.setAssettype(aAssetType);
        aModel.setDeleted(new Integer(0));
        this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
        this.status.currentCount++;
        
        ec.refaultAllObjects();
    }

    /**
     * Updates the data starting from the current database version,
     * reporting progress through the status of the given page.
     */
    public void updateData(WOLongResponsePage progressPage) throws InvalidDatabaseVersionException {
        // Gets the page's "status" value through key-value coding. That value has to be an
        // MDSProgressStatus, so the page and this updater share one status object.
        updateData((MDSProgressStatus) progressPage.valueForKey("status"));
    }

    /**
     * Updates the data starting from the current database version, reporting progress
     * through the given status.
     */
    public void updateData(MDSProgressStatus status) throws InvalidDatabaseVersionException {
        // The caller's status object replaces the default one, and its text and counters are reset
        // before the version is detected.
        this.status = status;
        this.status.statusStr = "Updating data...";
        this.status.currentCount = 0;
        this.status.stopCount = 0;
        
        // currentDBVersion runs first and may throw InvalidDatabaseVersionException, in which case
        // the inherited update is never started.
        super.updateData(currentDBVersion());
    }

    /**
     * Appends a DatabaseInfo row holding the version and the current time. The save is direct, so
     * a failure reaches the caller. DatabaseInfo.latestDatabaseInfo() is what currentDBVersion
     * reads on the next run.
     */
    public void logVersionUpdate(String version) {
        DatabaseInfo dbInfo = new DatabaseInfo();
        dbInfo.setVersion(version);
        dbInfo.setUpdateDate(new NSTimestamp());
        ec.insertObject(dbInfo);
        ec.saveChanges();
        ec.refaultAllObjects();
    }

    /**
     * Returns the version in the latest DatabaseInfo row when one exists. Without such a row, a
     * database with no Preference rows counts as "0.0.0". A database with preferences counts as
     * "6.1.7" only if a tech group named "E-Mail Reports" can be matched; otherwise
     * InvalidDatabaseVersionException is thrown.
     */
    private String currentDBVersion() throws InvalidDatabaseVersionException {
        String curVersion = "0.0.0";
        DatabaseInfo dbInfo = DatabaseInfo.latestDatabaseInfo();
        if (dbInfo != null) {
            curVersion = dbInfo.version();
        } else {
            boolean hasData = dbHasAnyData();
            TechGroup emailGroup;
            
            if (hasData) {
                NSMutableDictionary dict = new NSMutableDictionary();
                dict.setObjectForKey("E-Mail Reports", "name");
                emailGroup = null;
                try {
                    // objectMatchingValues throws when no group, or more than one group, has the
                    // name. The catch leaves emailGroup null in both cases, so either one leads to
                    // the exception below.
                    emailGroup = (TechGroup)EOUtilities.objectMatchingValues(ec, "TechGroup", dict);
                } catch (Exception ex) {
                    // emailGroup is null anyway, carry on
                }
                if (emailGroup == null) {
                    throw new InvalidDatabaseVersionException(this, "Database must be upgraded to version 6.1.7" +
                                         " before running this version of the Web Help Desk.");
                }
            }
            // The value chosen here is what updateData passes to the inherited updater.
            curVersion = dbHasAnyData() ? "6.1.7" : "0.0.0";
        }
        _logger.info("Detected current DB version of " + curVersion);
        return curVersion;
    }

    /**
     * Reports whether at least one Preference row can be fetched. Any exception during the fetch
     * gives false, so the database is treated as empty and reported as version "0.0.0".
     */
    private boolean dbHasAnyData() {
        boolean hasData = false;
        NSArray prefs = null;

        try {
            prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
            if (prefs != null && prefs.count() > 0) hasData = true;
        } catch (Exception e) {
            hasData = false;
        }
        return hasData;
    }

    private void updateClientAssetToManyMany() {
        ec = new MDSAutoLockingEditingContext();
        
        EOAdaptor adaptor = MDSDatabaseUtils.adaptorFromEditingContextForEntityNamed(ec, "Asset");
        MDSDatabaseUtils.closeAdaptorChannels(adaptor);
        
        NSArray assetsToMove = EOUtilities.objectsForEntityNamed(ec, "Asset");
        if (assetsToMove == null || assetsToMove.count() == 0) {
            return;
        }
	            
        try {
            Enumeration enumerator = assetsToMove.objectEnumerator();
            while (enumerator.hasMoreElements()) {
                Asset aAsset = (Asset) enumerator.nextElement();
                if (aAsset.client() == null) continue;
                Client aClient = aAsset.client();
                if (aClient != null) {
                    try {
                        aClient.addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
                        aAsset.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "client");
                    } catch (Exception e) {
                        _logger.error("Exception while moving assets: " + e + " (client: " + aClient + ")");
                    }
                }
            }
            ec.saveChanges();
        } catch (Exception ex) {
            _logger.error("Error moving clients to many to many: " + ex);
        }
    }

    private void addEmailTechReportTypeIfNecessary() {
        NSArray prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
        Enumeration enumerator = prefs.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Preference aPref = (Preference) enumerator.nextElement();
            NSMutableDictionary dict = new NSMutableDictionary();
            dict.setObjectForKey(aPref.subscriber(), "subscriber");
            dict.setObjectForKey("E-Mail Reports", "name");

            TechGroup emailGroup = null;
            try {
                emailGroup = (TechGroup)EOUtilities.objectMatchingValues(ec, "TechGroup", dict);
            } catch(Exception ex) {
                // emailGroup is null, we'll create it
            }

            if (emailGroup == null) {
                _logger.error("Updating E-Mail Tech Group and Problem Type");

                // No email group for this subscriber so we need to add one
                NSArray techArray = EOUtilities.objectsMatchingKeyAndValue(ec, "Tech", "subscriber", aPref.subscriber());
                emailGroup = new TechGroup();
                ec.insertObject(emailGroup);
                emailGroup.setSubscriber(aPref.subscriber());
                emailGroup.setName("E-Mail Reports");
                emailGroup.setLocked(new Integer(1));
                emailGroup.setAutoAssign(new Integer(0));
                emailGroup.setEmailPref(new Integer(0));
                emailGroup.setManager((Tech)techArray.objectAtIndex(0));
                saveChangesIgnoringExceptions(ec);

                ProblemType aProblemType = new ProblemType();
                ec.insertObject(aProblemType);
                aProblemType.setDeleted(new Integer(0));
                aProblemType.setTechgroup(emailGroup);
                aProblemType.setClient((Tech)techArray.objectAtIndex(0));
                aProblemType.setLocked(new Integer(1));
                aProblemType.setProblemTypeName("E-Mail Report");
                aProblemType.setSubscriber(aPref.subscriber());
                saveChangesIgnoringExceptions(ec);

                ec.refaultAllObjects();
            }
        }
    }

    /**
     * Thrown when the database is too old to be updated by this version.
     */
    public static class InvalidDatabaseVersionException extends Exception {
        /**
         * The updater that raised the exception. Both constructors set it.
         */
        private final HelpDeskDataUpdater updater;
        
        public InvalidDatabaseVersionException(HelpDeskDataUpdater updater) {
            this.updater = updater;
        }
        
        /**
         * The message is passed to Exception, so getMessage() returns the text given here, such as
         * the upgrade requirement from currentDBVersion.
         */
        public InvalidDatabaseVersionException(HelpDeskDataUpdater updater, String message) {
            super(message);
            this.updater = updater;
        }
    }
}
