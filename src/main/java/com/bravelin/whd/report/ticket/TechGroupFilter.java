package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

/**
 * Filters on tech groups and can also trim containers of the tech categories by their groups.
 */
public class TechGroupFilter extends
        AbstractCategoryFilter implements Serializable {

    // Static members ---------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
    // Instance constructors --------------------------------------------------
    public TechGroupFilter() {
        super();
    }
    public TechGroupFilter(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    public CategoryProvider createCategoryProvider() {
        return new TechGroupCategory();
    }

    public boolean allowsLockingToUser() {
        return true;
    }

    /**
     * Only TechCategory and CreatorTechCategory containers are related; null gives false.
     */
    public boolean isContainerCategoryRelated(CategoryProvider possiblyRelatedCategoryProvider) {
        boolean result = false;
        if (possiblyRelatedCategoryProvider != null) {
            if (possiblyRelatedCategoryProvider instanceof TechCategory ||
                possiblyRelatedCategoryProvider instanceof CreatorTechCategory) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * The item is not read; a related tech container is always judged by its tech's groups.
     */
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem item) {
        // The related containers are a set of techs.  We only want to filter based
        // on the techGroup they are in.
        return "techGroups";
    }
    
    /**
     * Matches the "name" label key used by TechGroupCategory.
     */
    public String labelKeyPathForRelatedObject(Object relatedObject) {
        // Related tech groups are labelled by their name.
        return "name";
    }

}
