package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Department;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Locates an existing or creates a new Department from the given contextual parameters.
 *
 */
public class DepartmentLocator
	{
	protected static Logger _logger = LoggerUtils.getLogger(DepartmentLocator.class);

	/**
	 * Builds an unsaved department; ec is not used here and the caller must insert it.
	 */
	private static
	Department _createDepartmentWithName(
		EOEditingContext ec,
		String departmentName,
		Number subscriberId)
		{
		Department dep = new Department();
		dep.setName(departmentName);
	
		dep.setSubscriberId(subscriberId);
		dep.setDeleted(new Integer(0));
		return dep;
		}
	
	/**
	 * Locates or creates a Department with the given name.
	 *
	 * Returns null if the lookup or creation fails.
	 */
	public static
	Department
	locateOrCreateDepartmentWithName(
		EOEditingContext ec,
		String departmentName,
		Number subscriberId)
		{
		Department department = null;
	
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriberId, "subscriberId");
		// Matches on subscriber and exact name through the "Departments" fetch specification; with
		// several matches the first is used.
		bindings.setObjectForKey(departmentName, "name");
		try
			{
			NSArray departments =
				EOUtilities.objectsWithFetchSpecificationAndBindings(
					ec,
					"Department",
					"Departments",
					bindings);
			if (departments.count() > 0)
				{
				department = (Department)departments.objectAtIndex(0); 
				}
			else
				{
				department = _createDepartmentWithName(ec, departmentName, subscriberId);
				ec.insertObject(department);
				// Saves every pending change in ec, not only the new department.
				ec.saveChanges();
				}
			}
		catch (Exception e)
			{
			// Any exception is logged; a failed fetch or save returns null, and an unsaved
			// new department is removed from ec.
			_logger.error("Error depating/creating department \"" + departmentName + "\": " + e,e);
			if (department != null && ec.insertedObjects().containsObject(department))
				{
				ec.deleteObject(department);
				}
			department = null;
			}
	
		return department;
		}
	}
