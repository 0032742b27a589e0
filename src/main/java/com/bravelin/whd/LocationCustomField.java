package com.bravelin.whd;

public class LocationCustomField extends CustomField {

    /**
     * @return The custom field entity type for locations.
     */
    protected Integer _entityType() {
        // This matches the type Location passes to its CustomFieldHandler.
        return CustomField.LOCATION_TYPE;
    }
}
