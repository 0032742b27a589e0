package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/** WOComponent that can be used as a drop-in replacement for the standard <img src="..."> HTML tag
 *  in WebObjects layouts. Like the EmbeddableResourceURL element, this component uses an
 *  EmbeddableResourcesManager to determine whether its resource should be embedded.
 *
 *  <P>Bindings include:
 *   <ul>
 *     <li>resourcePath: The path of the image resource, including extension.
 *     <li>embeddableResourcesManager: The EmbeddableResourcesManager object used by this
 *     application. If missing, /helpdesk/ followed by resourcePath is used.
 *     <li>resourceData: The image data passed to the manager when building the URL.
 *     <li>unembeddedSrc: Optional, the URL to use when the manager is not using embedded resources.
 *     <li>width: Value to use in the "width" attribute of the <img> tag. Optional.
 *     <li>height: Value to use in the "height" attribute of the <img> tag. Optional.
 *     <li>alt: Value to use in the "alt" attribute of the <img> tag. This should always be
 *     supplied for accessibility.
 *     <li>title: Value to use in the "title" attribute of the <img> tag. Optional.
 *   </ul>
 *  </P>
 *
 */
public class EmbeddableImage extends WOComponent {
   // attributes
   private Logger _logger = LoggerUtils.getLogger(EmbeddableImage.class);

   /**
    * These names must match the bindings declared where the component is used.
    */
   private static final String _RESOURCE_PATH_KEY = "resourcePath";
   private static final String _RESOURCE_DATA_KEY = "resourceData";
   private static final String _EMBEDDABLE_RESOURCES_MANAGER_KEY = "embeddableResourcesManager";
   private static final String _HEIGHT_KEY = "height";
   private static final String _WIDTH_KEY = "width";
   private static final String _ALT_KEY = "alt";
   private static final String _TITLE_KEY = "title";
   private static final String _UNEMBEDDED_SRC_KEY = "unembeddedSrc";

   public EmbeddableImage(WOContext context) {
     super(context);
   }
   
  // bindings are read through valueForBinding() each time instead of being synchronized
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

   /**
    * A stateless component may be shared between uses. Nothing per-render is kept in fields, and
    * every value is read from bindings on each call.
    */
   public boolean isStateless() {
     return true;
   }
  
   /** Since this component has no state, it's forced to implement reset(). */
   public void reset() {}
      
   /** Appends the attributes of the <img> tag that should reference this image.
    *  
    *  @return The contents of the "src", "width", "height", "alt" and "title" attributes of the image tag.
    */
   public String tagAttributesString() {

     String resourcePath = (String)valueForBinding(_RESOURCE_PATH_KEY);
     NSData resourceData = (NSData)valueForBinding(_RESOURCE_DATA_KEY);
     EmbeddableResourcesManager resourceMgr = (EmbeddableResourcesManager)valueForBinding(_EMBEDDABLE_RESOURCES_MANAGER_KEY);

     String width = (String)valueForBinding(_WIDTH_KEY);
     String height = (String)valueForBinding(_HEIGHT_KEY);
     String alt = (String)valueForBinding(_ALT_KEY);
     String title = (String)valueForBinding(_TITLE_KEY);
     String unembeddedSrc = (String)valueForBinding(_UNEMBEDDED_SRC_KEY);

     String resourceUrl;
     // Without a manager, the path is placed under /helpdesk/; for example, "images/logo.gif"
     // becomes "/helpdesk/images/logo.gif". In that case resourceData and unembeddedSrc are
     // ignored.
     if (resourceMgr == null) {
        _logger.info("Null value for '" + _EMBEDDABLE_RESOURCES_MANAGER_KEY + "' binding for EmbeddableImageL. "+
                     "Using /helpdesk/" + resourcePath + " by default...");
        resourceUrl = "/helpdesk/" + resourcePath;
     } else {
        // unembeddedSrc is used only when the manager is not embedding. When it is null, the
        // manager builds the URL either way.
        if (resourceMgr.usingEmbedded() || (unembeddedSrc == null)) {
           resourceUrl = resourceMgr.urlForResource(resourcePath, resourceData);
        } else {
           resourceUrl = unembeddedSrc;
        }
     }

     // Attributes come out in a fixed order separated by spaces, with unbound ones left out. For
     // example: src="/helpdesk/a.gif" alt="Logo". src is always present.
     NSMutableArray attributes = new NSMutableArray();
     attributes.addObject("src=\"" + resourceUrl + "\"");
     if (width != null) {
       attributes.addObject("width=\"" + width + "\"");
     }
     if (height != null) {
       attributes.addObject("height=\"" + height + "\"");
     }
     if (alt != null) {
       attributes.addObject("alt=\"" + alt + "\"");
     }
     if (title != null) {
       attributes.addObject("title=\"" + title + "\"");
     }

     return attributes.componentsJoinedByString(" ");

   }

}
