/*
 * Join record between two assets that stores its own id, the numeric parentId and childId, and the
 * Asset objects for each side, all through stored key-value access.
 */
package com.bravelin.whd;

public class AssetParentChild extends MDSGenericRecord {

	public Number assetParentChildId() {

		return (Number) storedValueForKey("assetParentChildId");
	}

	public void setAssetParentChildId(Number value) {

		takeStoredValueForKey(value, "assetParentChildId");
	}

	/**
	 * parentId and the assetparentId relationship sit under separate keys, and these setters never
	 * update one another, so callers set both if both must agree.
	 */
	public Number parentId() {

		return (Number) storedValueForKey("parentId");
	}

	public void setParentId(Number value) {

		takeStoredValueForKey(value, "parentId");
	}

	public Number childId() {

		return (Number) storedValueForKey("childId");
	}

	public void setChildId(Number value) {

		takeStoredValueForKey(value, "childId");
	}

	/**
	 * Contains the asset that is the parent.
	 */
	public Asset assetparentId() {

		return (Asset) storedValueForKey("assetparentId");
	}

	public void setAssetparentId(Asset value) {

		takeStoredValueForKey(value, "assetparentId");
	}

	/**
	 * Contains the asset that is the child.
	 */
	public Asset assetchildId() {

		return (Asset) storedValueForKey("assetchildId");
	}

	public void setAssetchildId(Asset value) {

		takeStoredValueForKey(value, "assetchildId");
	}

}
