package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

public class BillingLogoPref extends BillingPref {
    
  /* BillingLogoPref is just a named wrapper around BillingPref. */

    public BillingLogoPref(WOContext context) {
        super(context);
    }
}
