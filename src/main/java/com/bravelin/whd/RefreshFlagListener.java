package com.bravelin.whd;

/**
 * Any object that wants to receive notifications when the <code>RefreshFlag</code> for a
 * given subscriberId is updated must register with <code>RefreshFlagHandler.addToRefreshFlagListeners()</code>.
 */
public interface RefreshFlagListener {
    
    /**
     * Called by <code>RefreshFlagHandler.refreshForSubscriberId()</code> when the refresh
     * flag for a given subscriberId has been changed.
     */
    public void performRefresh();
    
}
