package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSHelpLinkSharedJavaScript  extends WOComponent {
    
    public String sharedJavaScriptHasBeenWrittenFlag = 
                    "__MDSHelpLinks_sharedJavaScript__";

    public MDSHelpLinkSharedJavaScript(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public boolean showJavaScriptImport() {
        //Do not add the script if it has already been added to the response.
        return context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1;
    }

}
