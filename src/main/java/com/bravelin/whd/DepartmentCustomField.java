/*
 * Custom field whose entity type is always the department type.
 */
package com.bravelin.whd;

public class DepartmentCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.DEPARTMENT_TYPE;

    }
}
