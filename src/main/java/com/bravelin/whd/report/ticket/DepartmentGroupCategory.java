/*
 * Category that buckets records by department group, reached through each record's department, and
 * can narrow its items to the groups of a tech.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class DepartmentGroupCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public DepartmentGroupCategory() {
    }
    
    public DepartmentGroupCategory(Report report, HelpdeskUser user) {
        super(report, user);
    }

    public String name() {
        return "Department Group";
    }

    public int categoryId() {
        return 113;
    }

    public int sqlFetchPriority() {
        return 0;
    }

    /**
     * Only a Tech yields its departmentGroups; any other kind of user, or null, gets null.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray res = null;
        if (user instanceof Tech) {
            Tech tech = (Tech) user;
            res = tech.departmentGroups();
        }
        return res;
    }

    protected NSArray createCategoryItems() {
        // The last argument matches records with no department, or whose department has no group,
        // for which the department.departmentGroup key path leads to nothing.
        CategoryItemFetchDescriptor desc = new CategoryItemFetchDescriptor("DepartmentGroup",
                "groupName", "DepartmentGroups",
                "department.departmentGroup",
                "(department = nil) or (department.departmentGroup = nil)");
        return fetchCategoryItemsForFetchDescriptor(desc, true);
    }
}
