/*
 * Session subclass that also declares MultiECLockManager.Session and adds only a private logger of
 * its own.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Session;

import org.apache.log4j.Logger;

public class MobileSession extends Session implements MultiECLockManager.Session {
    
    private Logger _logger = LoggerUtils.getLogger(MobileSession.class);
    
}
