/*
 * Subclass of CustomField whose _entityType hook returns CustomField.ASSET_TYPE.
 */
package com.bravelin.whd;

public class AssetCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.ASSET_TYPE;
    }

}
