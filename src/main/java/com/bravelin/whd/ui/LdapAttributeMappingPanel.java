/*
 * Renders the attribute-mapping panel for one LDAP connection. Before each render it decides
 * whether to ask the LDAP server for schema names and then for the attribute names of the chosen
 * schema, and it caches the results in fields that persist between requests. The server is queried
 * only in edit mode with schema detection on; in every other case the attribute arrays are
 * emptied. The previous edit mode, connection and schema name are remembered so that a query
 * repeats only when one of them changes, and a per-cycle flag stops a second query within the same
 * render. Server failures are shown through the dialog message object rather than thrown.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LdapConnection;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class LdapAttributeMappingPanel extends AbstractLdapConfigPanel {
  protected static Logger _logger =
    LoggerUtils.getLogger(LdapAttributeMappingPanel.class);

  /**
   * Schema names returned by the server; null means the next retrieval pass must fetch them again.
   */
  private NSArray _schemaNames;

  /**
   * Display labels for the attributes, taken from the same dictionary as the values array.
   */
  private NSArray _labelsOfAttributesInCustomSchema;

  private NSArray _valuesOfAttributesInCustomSchema;

  public String aSchemaName;

  /**
   * Edit mode seen on the previous check; null makes _switchedEditMode report a switch.
   */
  private Boolean _prevEditMode;

  /**
   * Compared by reference, so an equal but distinct connection object still counts as different.
   */
  private LdapConnection _prevLdapConnection;

  /**
   * Set once a retrieval attempt finishes in edit mode with detection on, and cleared after
   * rendering, so at most one query runs per response.
   */
  private boolean _alreadyRetrievedMetaDataThisResponseCycle;

  /**
   * Schema whose attributes are loaded. It is set only after a non-empty attribute list, so an
   * empty result is retried on the next pass.
   */
  private String _prevSchemaName;

  public LdapAttributeMappingPanel(WOContext context) {
    super(context);
  }

  /**
   * Metadata is fetched before rendering so the template sees current arrays; the flag is cleared
   * afterwards so the next response may query again.
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    _retrieveMetaDataIfNecessary();
    super.appendToResponse(aResponse, aContext);
    _alreadyRetrievedMetaDataThisResponseCycle = false; // reset
  }

  public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
    return super.invokeAction(aRequest, aContext);
  }

  ////////////////////////////////////////////////////
  // Dealing with _detectSchemaBoolean & related checkboxes
  ////////////////////////////////////////////////////
  public boolean showAddNewLocationsCheckbox() {
    // editMode() is a Boolean, and Boolean.TRUE.equals treats null as false; outside edit mode the
    // checkbox shows only when the attribute is set.
    return Boolean.TRUE.equals(displayGroupItemHandler().editMode())
        || !MDSUtils.isEmptyOrNullString(ldapConnection().locationAttribute());
  }

  public boolean showAddNewRoomsCheckbox() {
    return Boolean.TRUE.equals(displayGroupItemHandler().editMode())
        || !MDSUtils.isEmptyOrNullString(ldapConnection().roomAttribute());
  }

  public boolean showAddNewDepartmentsCheckbox() {
    return Boolean.TRUE.equals(displayGroupItemHandler().editMode())
        || !MDSUtils.isEmptyOrNullString(ldapConnection().departmentAttribute());
  }

  /**
   * True only with detection on and at least one attribute loaded; an empty or null array gives
   * false.
   */
  public boolean gotAttributesForCustomSchema() {
    return ldapConnection().detectSchemaBoolean()
        && _valuesOfAttributesInCustomSchema != null
        && _valuesOfAttributesInCustomSchema.count() > 0;
  }

  public NSArray schemaNames() {
    return _schemaNames;
  }

  public NSArray labelsOfAttributesInCustomSchema() {
    return _labelsOfAttributesInCustomSchema;
  }

  public NSArray valuesOfAttributesInCustomSchema() {
    return _valuesOfAttributesInCustomSchema;
  }

  public WOComponent updatePanel() {
    return null;
  }

  public WOComponent toggleDetection() {
    // The new flag is the opposite of whether attributes are loaded, not of the stored flag:
    // detection on with no attributes stays on and retries, and detection off turns on.
    ldapConnection().setDetectSchemaBoolean(!gotAttributesForCustomSchema());
    // Clearing the cached names forces a full re-query of schema names and attributes.
    _schemaNames = null;
    if (ldapConnection().detectSchemaBoolean()) {
      _retrieveMetaDataIfNecessary();
    }
    return null;
  }

  public boolean isEditModeAndCustomSchema() {
    return Boolean.TRUE.equals(displayGroupItemHandler().editMode())
        && ldapConnection().isCustomSchema();
  }

  /**
   * Maps each attribute name to its display label and splits the map into values (keys) and labels
   * (dictionary values). For example, ["cn","ou"] gives values cn and ou with labels cn and "ou
   * (from Entry)". Duplicate names collapse into one entry.
   */
  private void _updateAttributeLabelsAndValues(NSArray attributes) {
    if (attributes == null) {
      // Null input leaves empty arrays, so gotAttributesForCustomSchema() returns false.
      _valuesOfAttributesInCustomSchema = new NSArray();
      _labelsOfAttributesInCustomSchema = new NSArray();
    } else {
      NSMutableDictionary attrsDict =
          new NSMutableDictionary(attributes, attributes);
      if (attrsDict.objectForKey("ou") != null) {
        attrsDict.setObjectForKey("ou (from Entry)", "ou");
      }
      if (attrsDict.objectForKey("ou_dn") != null) {
        attrsDict.setObjectForKey("ou (from DN)", "ou_dn");
      }
      _valuesOfAttributesInCustomSchema = attrsDict.allKeys();
      _labelsOfAttributesInCustomSchema = attrsDict.allValues();
    }
  }

  private NSArray _retrieveSchemaNamesWithLdapClient(MDSLdapClient ldapClient)
      throws MDSLdapClient.MDSLdapConnectionException, NamingException {
    NSArray schemaNames = ldapClient.retrieveAvailableSchemaNamesWithTimeout(10);
    // A null or empty result becomes an empty array with a warning, so the caller's count() check
    // skips attribute retrieval.
    if (schemaNames == null || schemaNames.count() == 0) {
      schemaNames = new NSArray();
      dialogMessageObject()
          .displayWarningMessage("The LDAP server did not return any schemas.");
    }
    return schemaNames;
  }

  /**
   * Reports whether edit mode differs from the previous call and records the current value. A tab
   * switch clears the memory, so the first check after switching always reports true.
   */
  private boolean _switchedEditMode() {
    boolean switched = false;
    _logger.debug(new StringBuffer()
        .append("  LdapAttributeMappingPanel._switchedEditMode(): ")
        .append("switchedTabs() = ").append(switchedTabs()).append(" ")
        .append("_prevEditMode = ").append(_prevEditMode).append(" ")
        .append("displayGroupItemHandler().editMode() = ")
        .append(displayGroupItemHandler().editMode()).toString());
    if (switchedTabs()) {
      // Reset 'prev' flag
      _prevEditMode = null;
    }
    if (!(displayGroupItemHandler().editMode().equals(_prevEditMode))) {
      switched = true;
    }
    _prevEditMode = displayGroupItemHandler().editMode();
    _logger.debug(new StringBuffer()
        .append("    switched = ").append(switched).toString());
    return switched;
  }

  /**
   * Returns true once per change of connection and stores the new one, so later calls return false
   * until it changes again.
   */
  private boolean _isDifferentLdapConnection() {
    boolean isDifferent = false;
    if (ldapConnection() != _prevLdapConnection) {
      isDifferent = true;
      _prevLdapConnection = ldapConnection();
    }
    return isDifferent;
  }

  public void _retrieveMetaDataIfNecessary() {
    // if it wasn't the last tab, then we need to reset the _schemaNames var
    if (switchedTabs() || _isDifferentLdapConnection()) {
      _schemaNames = null;
    }
    // Lets an action such as toggleDetection query during the request, after which
    // appendToResponse returns here without a second query.
    if (_alreadyRetrievedMetaDataThisResponseCycle) {
      return;
    }
    _logger.debug(new StringBuffer()
        .append("LdapAttributeMappingPanel").append("._retrieveMetaDataIfNecessary(): ")
        .append("displayGroupItemHandler().editMode() = ")
        .append(displayGroupItemHandler().editMode()).append(" ")
        .append("ldapConnection().detectSchemaBoolean() = ")
        .append(ldapConnection().detectSchemaBoolean()).append(" ")
        .append("switchedTabs() = ").append(switchedTabs()).append(" ")
        .append("_switchedEditMode() = ").append(_switchedEditMode())
        .append(" ").append("_schemaNames = ").append(_schemaNames).append(" ")
        .append("_prevSchemaName = ").append(_prevSchemaName).toString());
    if (Boolean.TRUE.equals(displayGroupItemHandler().editMode())
        && ldapConnection().detectSchemaBoolean()) {
      MDSLdapClient ldapClient = null;
      try {
        // First pass: clear the attributes, fetch the names, and null _prevSchemaName so the
        // attributes of the picked schema are loaded below.
        if (_schemaNames == null) {
          _updateAttributeLabelsAndValues(null);
          ldapClient = ldapConnection().ldapClient();
          _schemaNames = _retrieveSchemaNamesWithLdapClient(ldapClient);
          _logger.debug(new StringBuffer()
              .append("Retrieved schema names: ").append(_schemaNames)
              .toString());
          // The next section will 'retrieve attributes' for the schema names.
          // Set the prev schema name to null, to force retrieval of the attributes for the
          // first schema name
          _prevSchemaName = null;
        }
        if (_schemaNames.count() > 0) {
          String schemaName = null;
          // The helper's result is compared below with the configured name; when a name is
          // configured but differs from the result, that schema is treated as missing.
          schemaName =
            MDSUtils.firstOrMatchingStringInStringArray(ldapConnection()
                    .schemaName(), _schemaNames);
          _logger.debug(new StringBuffer()
              .append("  ldapConnection.schemaName = '")
              .append(ldapConnection().schemaName())
              .append("' first or matching string = '").append(schemaName)
              .append("'").toString());
          _logger.debug(new StringBuffer()
              .append("  ! MDSUtils.isEmptyOrNullString = ")
              .append(!MDSUtils.isEmptyOrNullString(ldapConnection()
                      .schemaName())).toString());
          _logger.debug(new StringBuffer()
              .append("  schemaName != ldapConnection().schemaName = ")
              .append(!schemaName.equals(ldapConnection()
                      .schemaName())).toString());
          // For example, configured "custom" against a result of "inetOrgPerson" warns, while a
          // blank configured name never warns.
          boolean schemaIsSpecifiedButNotFound =
            (!MDSUtils.isEmptyOrNullString(ldapConnection()
                    .schemaName())
                && !schemaName.equals(ldapConnection()
                        .schemaName()));
          if (schemaIsSpecifiedButNotFound) {
            dialogMessageObject().displayWarningMessage(new StringBuffer()
                    .append("The LDAP server did not return information about schema '")
                    .append(ldapConnection()
                        .schemaName())
                    .append("'. Select another schema,")
                    .append(" or disable schema detection in order to specify the")
                    .append(" attributes manually.").toString());
            _logger.debug(new StringBuffer()
                .append("LDAP server did not return information about schema ")
                .append(ldapConnection()
                    .schemaName()).append(".").toString());
            // Prints the current stack trace to standard error alongside the warning.
            Thread.dumpStack();
          }
          // Attributes are reloaded only when the picked schema differs from the one last loaded
          // successfully.
          if (!schemaName.equals(_prevSchemaName)) {
            _updateAttributeLabelsAndValues(null);
            // Reuses the client opened for schema names in this pass, so one connection serves
            // both queries.
            ldapClient = (ldapClient != null) ? ldapClient : ldapConnection().ldapClient();
            NSArray attributesInCustomSchema =
              ldapClient.retrieveAttributeNamesForSchemaNameWithTimeout(schemaName,
                  10);
            _logger.debug(new StringBuffer()
                .append("Retrieved attributes: ").append(attributesInCustomSchema)
                .toString());
            if (attributesInCustomSchema == null
                || attributesInCustomSchema.count() == 0) {
              dialogMessageObject().displayWarningMessage(new StringBuffer()
                  .append("The LDAP server did not return any attributes for schema '")
                  .append(schemaName).append("'").toString());
            } else {
              _prevSchemaName = schemaName;
            }
            // A null or empty result still yields empty arrays, which hides the custom-schema
            // mapping.
            _updateAttributeLabelsAndValues(attributesInCustomSchema);
          }
        }
      } catch (MDSLdapClient.MDSLdapConnectionException me) {
        // Connection errors are logged as warnings and show their own message; other exceptions
        // and throwables show a beautified message, the latter with a connection prefix.
        _logger.warn(me, me);
        dialogMessageObject().displayErrorMessage(me.getMessage());
      } catch (Exception e) {
        _logger.error(e, e);
        dialogMessageObject().displayErrorMessage(MDSUtils
            .beautifiedMessageForThrowable(e));
      } catch (Throwable e) {
        _logger.error(e, e);
        dialogMessageObject().displayErrorMessage(new StringBuffer()
            .append("Unable to establish connection:<br>")
            .append(MDSUtils.beautifiedMessageForThrowable(e)).toString());
      } finally {
        // The client is closed on success or failure; a failure to close is only logged, so it
        // cannot mask the original error.
        try {
          if (ldapClient != null) {
            ldapClient.close();
          }
        } catch (Exception e) {
          _logger.error(new StringBuffer()
              .append("ERROR: Exception while closing ldap connection '")
              .append(ldapConnection().displayName()).append("' (subscriber ")
              .append(ldapConnection().subscriber().id()).append("): ")
              .append(e).toString(), e);
        }
      }
      // Set even after a failure, so an unreachable server is not queried a second time during the
      // same render.
      _alreadyRetrievedMetaDataThisResponseCycle = true;
    } else {
      // Initialize to empty arrays
      _updateAttributeLabelsAndValues(null);
      _prevSchemaName = null;
      _logger.debug("  detectSchemaBoolean = false... not retrieving meta data...");
    }
  }
}
