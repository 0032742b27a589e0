package com.bravelin.util;

import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

/**
 * OpenBase plug-in, named by the OpenBase connection descriptor.
 */
public class MDSOpenBasePlugIn extends JDBCPlugIn {

    public MDSOpenBasePlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }
}
