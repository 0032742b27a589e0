package com.bravelin.whd;

/**
 * Represents a "custom field" that is associated with an
 * <code>Asset</code> record.
 */
public class AssetCustomField extends CustomField
{
    /**
     * Tags this custom field with the asset entity type constant.
     */
    @Override
	protected Integer _entityType()
    {
        return CustomField.ASSET_TYPE;
    }
}
