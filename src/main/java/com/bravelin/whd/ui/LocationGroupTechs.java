/*
 * Shows the technicians of a location group, with an editor that showEditor opens and closes.
 * editTechs opens it and cancelAdd closes it without saving. save commits the editing context,
 * calls refreshGroupEOs and closes the editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class LocationGroupTechs extends LocationGroupContainer
{
	protected static Logger _logger = LoggerUtils.getLogger(LocationGroupTechs.class);

	/** @TypeInfo Tech */
	public Tech aTechnician;
	public boolean showEditor;                

	public LocationGroupTechs(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		super.appendToResponse(aResponse, aContext);
	}

	public WOComponent editTechs()
	{
		this.showEditor = true;
		return null;
	}

	@Override
	public WOComponent save()
	{
		try
		{
			this.ec().saveChanges();
		} catch( Exception ex) {
			// On failure the error is logged and shown, and showEditor stays true, so the editor
			// remains open.
			LocationGroupTechs._logger.error("Error adding technicians: " + ex);
			this.dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		this.refreshGroupEOs();
		this.showEditor = false;
		return null;
	}

	public WOComponent cancelAdd()
	{
		this.showEditor = false;
		return null;
	}
}
