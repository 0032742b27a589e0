/*
 * Report filter for one custom field whose category provider is a TicketCustomFieldCategory for
 * the same definition, report and user. Like the category, it stores the definition id and keeps
 * the definition transient, refetching it by id through the report's editing context when needed.
 * Equality requires matching non-null ids, and it does not allow locking to a user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.io.Serializable;

public class TicketCustomFieldFilter extends AbstractCategoryFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Number _customFieldDefId;
	private transient CustomFieldDefinition _customFieldDef;

	public TicketCustomFieldFilter() {
		super();
	}

	public TicketCustomFieldFilter(Report report, HelpdeskUser currentUser, CustomFieldDefinition customFieldDef) {
		super(report, currentUser);
		this._customFieldDefId = customFieldDef.id();
		this._customFieldDef = customFieldDef;
	}

	public boolean equals(Object object) {
		boolean filtersEqual = false;
		if (super.equals(object)) {
			//	at this point, we know the objects are the same class. they're almost the same
			//	filter - the only thing that could make them not equal is if they're for different
			//	custom field definitions.
			filtersEqual = 	(customFieldDefinitionId() != null) &&
			customFieldDefinitionId().equals(
					((TicketCustomFieldFilter)object).customFieldDefinitionId());
		}
		return filtersEqual;
	}

	public Number customFieldDefinitionId() {
		return this._customFieldDefId;
	}

	/**
	 * This lookup has no fallback editing context, so report() must be set whenever the definition
	 * has to be refetched by id.
	 */
	private CustomFieldDefinition _customFieldDefinition() {
		if (_customFieldDef == null) {
			if (_customFieldDefId == null) {
				throw new RuntimeException("INTERNAL ERROR: TicketCustomFieldFilter has no custom field definition id.");
			}
			NSDictionary<String, Number> fetchBindings = new NSDictionary<String, Number>(_customFieldDefId, "id");
			NSArray<CustomFieldDefinition> customFieldDefs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(report().editingContext(),
					"CustomFieldDefinition", "CustomFieldDefinitions", fetchBindings);
			if (customFieldDefs.count() > 0) {
				this._customFieldDef = customFieldDefs.objectAtIndex(0);
			}
		}
		return this._customFieldDef;
	}

	/**
	 * The definition is resolved here and passed in, so the new category starts with it cached
	 * instead of fetching it again.
	 */
	public CategoryProvider createCategoryProvider() {
		return new TicketCustomFieldCategory(report(), currentUser(), _customFieldDefinition());
	}

	public boolean allowsLockingToUser() {
		return false;
	}
}
