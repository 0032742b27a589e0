/*
 * Filter over DepartmentCategory that returns false for locking to a user but treats tech
 * categories as related containers, reaching departments from a container item through the
 * departments key path and labelling each by its name.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class DepartmentFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public DepartmentFilter() {
    }

    public DepartmentFilter(Report report, HelpdeskUser user) {
        super(report, user);
    }

    public CategoryProvider createCategoryProvider() {
        return new DepartmentCategory();
    }
    
    public boolean allowsLockingToUser() {
        return false;
    }
    
    /**
     * A null container gives false; a TechCategory or CreatorTechCategory gives true; a provider
     * of any other type gives false.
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
     * Ignores containerItem and returns the same key path for every container item.
     */
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem containerItem) {
        return "departments";
    }

    /**
     * Returns name for any object, without inspecting obj.
     */
    public String labelKeyPathForRelatedObject(Object obj) {
        return "name";
    }
}
