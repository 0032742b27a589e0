package com.bravelin.util;

import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.FrontbasePlugIn;

/**
 * FrontBase plug-in, named by the FrontBase connection descriptor.
 */
public class MDSFrontBasePlugIn extends FrontbasePlugIn {

    public MDSFrontBasePlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }
}
