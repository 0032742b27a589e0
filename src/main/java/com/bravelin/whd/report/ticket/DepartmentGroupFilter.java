/*
 * Filter over DepartmentGroupCategory that allows locking to a user and treats TechCategory and
 * CreatorTechCategory containers as related, following the departmentGroups key path from a
 * container item and labelling each group by groupName.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class DepartmentGroupFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public DepartmentGroupFilter() {
    }
    
    public DepartmentGroupFilter(Report report, HelpdeskUser user) {
        super(report, user);
    }

    public CategoryProvider createCategoryProvider() {
        return new DepartmentGroupCategory();
    }
    
    public boolean allowsLockingToUser() {
        return true;
    }

    /**
     * A null container gives false before either type test; providers of any other type also give
     * false.
     */
    public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {        
        if (containerCategory == null) {
            return false;
        }

        if (containerCategory instanceof TechCategory) {
            return true;
        }
        
        return containerCategory instanceof CreatorTechCategory;
    }            
    
    /**
     * The same key path for every container item; the argument is not read.
     */
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem containerItem) {
        return "departmentGroups";
    }

    /**
     * Returns groupName for any object, without inspecting obj.
     */
    public String labelKeyPathForRelatedObject(Object obj) {
        return "groupName";
    }
}
