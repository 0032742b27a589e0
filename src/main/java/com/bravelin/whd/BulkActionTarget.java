package com.bravelin.whd;

/**
 * An object that can be checked in a list to have a bulk action applied to it.
 */
public interface BulkActionTarget {

	public boolean selectedForBulkAction();

	public void setSelectedForBulkAction(boolean value);
}
