/*
 * Renders a link that opens the client or asset detail popup for one item. Before each render it
 * sets the popup width from targetType. When clicked, it hides the lists of the two contexts
 * before the current one, selects the item in its own display group, and hands that group, the
 * parent object and the target type to a new ClientDetailsPopup page. That page opens in edit mode
 * and is flagged as a first view.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

public class ClientDetailsPopupLink extends WOComponent {
	private Logger _logger = LoggerUtils.getLogger(ClientDetailsPopupLink.class);
	public EOEnterpriseObject detailItem;
  /**
   * Each link instance owns a fresh display group, and openDetailPopup passes that group to the
   * popup.
   */
  public WODisplayGroup detailItemDG = new WODisplayGroup();
  public boolean isNewItem;
  public boolean editingNew;
  public EOEnterpriseObject parentObject;
  public int targetType;
	public static final int CLIENT_TARGET = 1;
	public static final int ASSET_TARGET = 2;
  public int popupWidth;


	public ClientDetailsPopupLink(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Both known targets give a width of 650; any other targetType leaves popupWidth at its
		// previous value, which is 0 on a new instance.
		switch(targetType){
		case CLIENT_TARGET:
			popupWidth=650;
			break;

		case ASSET_TARGET:
			popupWidth=650;
			break;
			
		}

		super.appendToResponse(aResponse,aContext);
	}


	/* Hides the lists of the two previous contexts and opens the detail popup
	 * for detailItem.
	 */

	public WOComponent openDetailPopup()
	{
    // The context ID must parse as an integer, or a NumberFormatException is thrown. For ID "7",
    // the lists of contexts "6" and "5" are hidden.
    int currentContextId = Integer.parseInt(context().contextID());
    _logger.debug("ClientDetailsPopupLink.openDetailPopup(): Setting previous context " + (currentContextId -1) + " listVisible to false...");
    ((Session)session()).setIsListVisibleForContextId(false, Integer.toString(currentContextId-1));
    ((Session)session()).setIsListVisibleForContextId(false, Integer.toString(currentContextId-2));

		ClientDetailsPopup nextPage = (ClientDetailsPopup)pageWithName("ClientDetailsPopup");
		// The popup receives this same group, so the item selected here is the one it opens on.
		detailItemDG.setSelectedObject(detailItem);
		
		nextPage.detailItemDG = detailItemDG;
		nextPage.parentObject = parentObject;
	  nextPage.targetType = targetType;

      // The popup does not sync its bindings, so these values must be set on its fields here.
      nextPage.editMode=true;
	  nextPage.firstView = true;

		return nextPage;
	}
}
