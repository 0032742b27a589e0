package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODynamicElement;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/** Writes the URL (src) of the embeddable resource passed to
 *  the element, using the EmbeddableResourcesManager.
 * 
 *  <P>When the EmbeddableResourcesManager's usingEmbedded() returns false
 *  and an unembeddedSrc is bound, that URL is written instead.</P>
 *  
 *  <P>Bindings include:
 *    <ul>
 *      <li>embeddableResourcesManager: the EmbeddableResourcesManager to use. If its value
 *      is null, /helpdesk/ followed by resourcePath is written.
 *      <li>resourcePath: the path to the resource.
 *      <li>resourceData: Optional, the NSData contents for the resource, passed to the
 *      manager when building the URL.
 *      <li>unembeddedSrc: Optional, the URL to use when the manager's usingEmbedded()
 *      returns false.
 *    </ul>
 *  </P>
 *  
 */
public class EmbeddableResourceURL extends WODynamicElement {

  protected static Logger _logger = LoggerUtils.getLogger(EmbeddableResourceURL.class);

  ////////////////////////////// Constants ////////////////////
  private static final String _RESOURCE_MGR_KEY = "embeddableResourcesManager";
  /**
   * These names must match the bindings declared for the element.
   */
  private static final String _RESOURCE_PATH_KEY = "resourcePath";
  private static final String _RESOURCE_DATA_KEY = "resourceData";
  private static final String _UNEMBEDDED_SRC_KEY = "unembeddedSrc";
  
    ////////////////////////////// Instance Variables ////////////////////
    
    protected WOAssociation _resourceMgrAssoc;
    protected WOAssociation _resourcePathAssoc;
    protected WOAssociation _resourceDataAssoc;
    protected WOAssociation _unembeddedSrcAssoc;
    protected WOAssociation _heightAssoc;
    protected WOAssociation _widthAssoc;
    protected WOElement _template;

  /** WOElement constructor 
     * 
     *  @param aName; the element name, passed on to the superclass
     *  @param associations; an NSDictionary of bindings (pulled from the .wod file).
     *  See {@link EmbeddableResourceURL}
     *  @param template; the template passed to this WOElement
     */
    public EmbeddableResourceURL(String aName, NSDictionary associations, WOElement template) {
      // Associations are looked up once per template, not per request. Unbound keys leave their
      // field null.
      super(aName, associations, template);

      // set the field values
      _resourceMgrAssoc = (WOAssociation)associations.objectForKey(
        _RESOURCE_MGR_KEY);
      _resourcePathAssoc = (WOAssociation)associations.objectForKey(
        _RESOURCE_PATH_KEY);
      _resourceDataAssoc = (WOAssociation)associations.objectForKey(
        _RESOURCE_DATA_KEY);
      _unembeddedSrcAssoc = (WOAssociation)associations.objectForKey(
        _UNEMBEDDED_SRC_KEY);
      _template = template;
    }
    
    /** Appends the URL of the resource to the response
     * 
     *  @param aResponse the response to append to
     *  @param aContext the request/response context
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

      // The manager and path associations are used without a null check, so both bindings must be
      // declared. Data and unembeddedSrc are optional and read as null when unbound.
      EmbeddableResourcesManager resourceMgr = (EmbeddableResourcesManager)_resourceMgrAssoc.valueInComponent(
        aContext.component());
      String resourcePath = (String)_resourcePathAssoc.valueInComponent(
        aContext.component());
      NSData resourceData = (_resourceDataAssoc == null ? null : (NSData)_resourceDataAssoc.valueInComponent(
        aContext.component()));
      String unembeddedSrc = (_unembeddedSrcAssoc == null ? null : (String)_unembeddedSrcAssoc.valueInComponent(
        aContext.component()));

      String resourceUrl;
      // This is the same fallback as EmbeddableImage: without a manager, the URL is /helpdesk/
      // followed by the path, and the data is ignored.
      if (resourceMgr == null) {
         _logger.info("Null value for '" + _RESOURCE_MGR_KEY + "' binding for EmbeddableResourceURL. "+
                      "Using /helpdesk/" + resourcePath + " by default...");
         resourceUrl = "/helpdesk/" + resourcePath;
      } else {
         // A bound unembeddedSrc replaces the manager's URL only when the manager is not
         // embedding.
         if (resourceMgr.usingEmbedded() || (unembeddedSrc == null)) {
            resourceUrl = resourceMgr.urlForResource(resourcePath, resourceData);
         } else {
            resourceUrl = unembeddedSrc;
         }
      }
      // Only the bare URL is written, with no quotes or tag, so the template must supply the
      // surrounding attribute.
      aResponse.appendContentString(resourceUrl);
    }
 }
