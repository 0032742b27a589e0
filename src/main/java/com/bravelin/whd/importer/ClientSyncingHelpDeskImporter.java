/*
 * Builds and keeps one import column that links each imported record to clients, who are
 * identified by a chosen client attribute: user name, e-mail or one of four custom fields.
 * Parallel label, key path and id arrays are indexed by the selected id. Whenever that id changes,
 * _updateClientRelationship rewrites the column's name, parser and post-processor in place. On
 * export, ClientListParser writes each related client as "Full Name [key]". On import,
 * ClientPostProcessor splits the cell, strips any such wrapping and looks up each client by the
 * key attribute, then stores one client or an array on the relationship key path. Subclasses
 * supply the importer and the template file name.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*********************************************************
 * ClientSyncingHelpDeskImporter formalizes a design pattern 
 * for syncing clients of imported objects and one or more specified
 * client-related object attributes. The specified client object 
 * attribute may be any one of the following: user name,
 * email, custom 1-4.
 *********************************************************/
public abstract class ClientSyncingHelpDeskImporter implements HelpDeskImporter  {
  protected static Logger _logger = LoggerUtils.getLogger(ClientSyncingHelpDeskImporter.class);        

  /**
   * Values for the constructor's isToMany flag: a to-many relationship takes a list of clients,
   * and a to-one relationship takes at most one.
   */
  public static final boolean TO_MANY = true;
  public static final boolean TO_ONE = false;
    
  private Preference _preference;
  private ImporterColumn _clientRelationship;
  /**
   * Index into the client key arrays, from 0 (user name) to 5 (custom 4).
   */
  private Integer _attributeIdForClientKey;
  
  /**
   * Parallel arrays where entry i of each gives the label, client key path and id of one choice;
   * for example, id 2 pairs the preference's first custom label with key path custom1.
   */
  public NSArray clientKeyAttributeLabels;
  public NSArray clientKeyAttributes;
  public NSArray clientKeyAttributeValues;

  private String _clientRelationshipName;
  private boolean _isToMany;
  
  public ClientSyncingHelpDeskImporter(Preference aPreference, String clientRelationshipName, boolean isToMany) {
    _preference = aPreference;
    // Must come after _preference is assigned, because the custom labels are read from it, and
    // before _updateClientRelationship, which indexes these arrays.
    _initClientKeyAttributeSelectionArrays();
    _clientRelationshipName = clientRelationshipName;
    _isToMany = isToMany;
    // Defaults the client key to e-mail (id 1) when the login attribute is e-mail, and to user
    // name (id 0) otherwise.
    _attributeIdForClientKey = new Integer(Preference.LOGIN_ATTRIBUTE_EMAIL).equals(_preference.loginAttribute())  ? new Integer(1) : new Integer(0);
    
    // Name, parser and post processor are filled in by _updateClientRelationship
    _clientRelationship = new ImporterAttribute(null, false, false, false, null, null, null);
    // Runs after _clientRelationshipName and _isToMany are set, because the column name and
    // processors depend on them.
    _updateClientRelationship(_attributeIdForClientKey);
  }
  
  // update the client relationship here, so the column name is changed to reflect the selected client key
  public void _updateClientRelationship(int attributeIdForClientKey) {
    // The same ImporterAttribute is changed rather than replaced, so a column obtained earlier
    // from clientRelationship() picks up the new settings. The label and key path both come from
    // _attributeIdForClientKey. Example: id 1 in a to-many importer gives the column "Client
    // E-Mails (semicolon delimited)" and the key path email.
    ImporterAttribute clientAttr = (ImporterAttribute)_clientRelationship;
    String columnName = "Client " + (String)clientKeyAttributeLabels.objectAtIndex(_attributeIdForClientKey.intValue());
    columnName = columnName + (_isToMany ? "s (semicolon delimited)" : "");
    String clientAttributeName = (String)clientKeyAttributes.objectAtIndex(_attributeIdForClientKey);

    clientAttr.name = columnName;
    clientAttr.parser = new ClientListParser(_clientRelationshipName, clientAttributeName);
    clientAttr.postProcessor = new ClientPostProcessor(_clientRelationshipName, clientAttributeName, _isToMany);
  
  }
  
  public Preference preference() {
    return _preference;
  }
  
  public ImporterColumn clientRelationship() {
    return _clientRelationship;
  }
  
  public abstract Importer importer();
  
  public abstract String templateFilename();
  
  private void _initClientKeyAttributeSelectionArrays() {
    // labels, key paths and ids of the attributes that may be used as the client key, in matching order
    clientKeyAttributeLabels = new NSArray(new String[] {"User Name", 
                                                         "E-Mail", 
                                                         _preference.clientCustom1Label(), 
                                                         _preference.clientCustom2Label(), 
                                                         _preference.clientCustom3Label(), 
                                                         _preference.clientCustom4Label()});
    
    clientKeyAttributes = new NSArray(new String [] {"userName",
                                                     "email",
                                                     "custom1",
                                                     "custom2",
                                                     "custom3",
                                                     "custom4"});          
    clientKeyAttributeValues = new NSArray(new Number[] {new Integer(0), 
                                                         new Integer(1), 
                                                         new Integer(2), 
                                                         new Integer(3), 
                                                         new Integer(4),
                                                         new Integer(5)});
  }
  
  public Integer attributeIdForClientKey() {
    return _attributeIdForClientKey;
  }
  
  /**
   * Stores the new id before rebuilding the column, because the rebuild reads this field.
   */
  public void setAttributeIdForClientKey(Integer value) {    
    _attributeIdForClientKey = value;
    _updateClientRelationship(_attributeIdForClientKey);
  }

  
  /**
   * On import the text passes through unchanged, and on export the related clients are rendered.
   */
  public static class ClientListParser implements ObjectParser {
    private String _relationshipName;
    private String _clientAttributeName;
    
    public ClientListParser(String relationshipName, String clientAttributeName) {
      _relationshipName = relationshipName;
      _clientAttributeName = clientAttributeName;
    }
    
    public Object parse(String data) throws ImporterException {
      // the raw list is resolved by the ClientPostProcessor
      return data;
    }
    
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      // builds "Full Name [key]" entries, one per related client

      NSArray clients = new NSArray();
      // The relationship may hold a single client or an array. Null yields an empty list and so an
      // empty string, and a single client is wrapped so that both cases share the loop.
      Object clientRelObject = rootObject.valueForKeyPath(_relationshipName);               

      if (clientRelObject != null) {
        if (clientRelObject instanceof NSArray) {
          clients = (NSArray)clientRelObject;
        } else {
          clients = new NSArray(clientRelObject);
        }
      }
      NSMutableArray clientStrings = new NSMutableArray(clients.count());
      for (Enumeration enumeration = clients.objectEnumerator(); enumeration.hasMoreElements(); ) {
        Client client = (Client)enumeration.nextElement();
        String clientStr = client.fullName();
        clientStr += " [";
        Object clientValue = client.valueForKey(_clientAttributeName);
        // Gives, for example, "Full Name [jdoe]", or "Full Name []" when the client has no value
        // for the key attribute.
        if (clientValue != null) clientStr += clientValue.toString();
        clientStr += "]";
        clientStrings.addObject(clientStr);
      }
      // Entries are separated by carriage returns, which the post-processor also splits on, so an
      // exported cell can be imported again.
      return clientStrings.componentsJoinedByString("\r");
    }        
  }
    
  public static class ClientPostProcessor implements ImporterColumnPostProcessor {
    private String _relationshipName;
    private String _clientAttributeName;
    private boolean _isToMany = false;
    
    public ClientPostProcessor(String relationshipName, String clientAttributeName, boolean isToMany) {
      _relationshipName = relationshipName;
      _clientAttributeName = clientAttributeName;
      _isToMany = isToMany;
    }
    
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      // Leaves the relationship untouched when the column was skipped for this record.
      if (context.colWasIgnored()) return;
      
      Object locatedObject = null;
      baseObject.editingContext();
      EOLocator locator = new EOLocator.MandatoryExistenceLocator();
      
      String clientList = (String)context.recordCacheObjectForKey(col.name);
      // Keys are separated by semicolons or line breaks; each may be a plain key or "Full Name [key]"
      NSMutableArray locatedClients = new NSMutableArray();
            
      // Each semicolon, carriage return or line feed starts a new key.
      NSArray clientKeyValues = MDSUtils.parseValuesFromDelimitedString(clientList, ";\r\n");
      for (Enumeration enumeration = clientKeyValues.objectEnumerator(); enumeration.hasMoreElements(); ) {
        String clientKey = (String)enumeration.nextElement();
        
        // Matches text that ends in a bracketed part, allowing trailing whitespace: "Full Name
        // [jdoe] " yields jdoe, while a bare jdoe does not match and is used as is.
        String regex = "^.*?\\[(.*)\\]\\s*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(clientKey);
        if (matcher.matches()) {
          clientKey = matcher.group(1);
          _logger.debug("Matches! Using client key '" + clientKey + "'");
        }
        
        // Describes a Client lookup whose matching attribute is the selected key path, so each key
        // is compared against, for example, email.
        ImporterRelationship clientRel = new ImporterRelationship("client", false, null, null, "Client", _clientAttributeName, null, null);
        Client relatedClient = (Client)locator.locateRelatedObject(context, baseObject, clientRel, clientKey);
        locatedClients.addObject(relatedClient);
      }
      
      // A to-one column accepts zero or one key: two or more keys throw, and no key sets the
      // relationship to null.
      if (!_isToMany) {
        if (locatedClients.count() > 1) {
          throw new ImporterException("Only one client may be provided for " + col.name + ".");
        }     
        locatedObject = locatedClients.count() > 0 ? (EOEnterpriseObject)locatedClients.objectAtIndex(0) : null;
      }
      else {
        // A to-many column assigns the whole array, which is empty when the cell held no keys.
        locatedObject = locatedClients;
      }
      
      baseObject.takeValueForKeyPath(locatedObject, _relationshipName);
    }
  }
  
}
