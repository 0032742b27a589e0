/*
 * Category that buckets records by department, building its items from a fetch described by the
 * Department entity and its name attribute, with a fetch priority of 2.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class DepartmentCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public DepartmentCategory() {
    }
    
    public DepartmentCategory(Report report, HelpdeskUser user) {
        super(report, user);
    }

    public String name() {
        return "Department";
    }
    
    public int categoryId() {
        return 108;
    }

    public int sqlFetchPriority() {
        return 2;
    }

    protected NSArray createCategoryItems() {
        // Passes, in the order the descriptor's constructor takes them, the entity Department, its
        // attribute name, the string Departments and the key path department on the records being
        // grouped.
        CategoryItemFetchDescriptor desc = new CategoryItemFetchDescriptor("Department", "name", "Departments", "department");
        return fetchCategoryItemsForFetchDescriptor(desc, true);
    }

}
