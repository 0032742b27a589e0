package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class AssetManager extends WOComponent {
    /**
     * Tab selection variables.
     */
    public int selectedTabIndex;
    public String selectedTabName;

    /**
     * Public constructor.
     */
    public AssetManager (WOContext context) {
        super(context);
    }

    /**
     * @return true if the current tech is an Admin.
     */
    public boolean isAdmin () {
        return ((Session)session()).currentTech().isAdmin();
    }

    /**
     * @return true if the current tech is an Admin or else has permissions to add and edit Assets.
     */
    public boolean newAssetVisible () {
        // Because && binds tighter than ||, a non-admin needs both the editAsset and createAsset
        // flags equal to 1. A null flag counts as not granted.
        return (isAdmin() ||
                new Integer(1).equals(((Session)session()).currentTech().editAsset()) &&
                new Integer(1).equals(((Session)session()).currentTech().createAsset()));
    }
    
    /**
     * @return true if the current tech is an Admin or else is allowed to edit or add Models.
     */
    public boolean modelsVisible () {
    	// A null allowTechModelEdit flag does not equal 1, so only admins see Models in that case.
    	return (isAdmin() ||
    			new Integer(1).equals(((Session)session()).currentTech().allowTechModelEdit()));
    }
    
    /**
     * Admins always may edit POs. Other techs may only when their allowPOEdit flag is exactly 1.
     */
    public boolean allowPOEdit() {
    	return (isAdmin() ||
    			new Integer(1).equals(((Session)session()).currentTech().allowPOEdit()));
    }
}
