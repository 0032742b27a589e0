package com.bravelin.util;

import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

/**
 * Microsoft SQL Server plug-in, named by the Microsoft SQL Server connection descriptor.
 */
public class MDSMicrosoftPlugIn extends JDBCPlugIn {

    public MDSMicrosoftPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }
}
