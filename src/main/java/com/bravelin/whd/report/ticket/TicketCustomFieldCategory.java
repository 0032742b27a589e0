/*
 * Report category that groups tickets by the value of one custom field, identified by its
 * definition id. The definition is held in a transient field and refetched by id when it is
 * missing, such as after deserialization. The refetch uses the report's editing context, or a
 * private one created on demand when there is no report. createCategoryItems makes one item per
 * non-empty option, with a qualifier on the ticket, client or location custom column chosen by
 * field type, plus an "Unassigned" item for nil or empty values. Priority 0 means its qualifiers
 * are applied in memory after fetching.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.AnswerTypeSelector;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

public class TicketCustomFieldCategory extends AbstractCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id survives serialization and is used to refetch the definition, whose own field is
	 * transient.
	 */
	private Number _customFieldDefId;
	private transient CustomFieldDefinition _customFieldDef;
	private EOEditingContext _ec;

	private EOEditingContext _ec() {
		if (report() != null) {
			return report().editingContext();
		}
		if (_ec == null) {
			_ec = new MDSConflictResolvingEditingContext("report");
		}
		return _ec;
	}

	public TicketCustomFieldCategory() {
		super();
	}

	public TicketCustomFieldCategory(CustomFieldDefinition customFieldDef) {
		this._customFieldDefId = customFieldDef.id();
		this._customFieldDef = customFieldDef;
	}

	public TicketCustomFieldCategory(
		Report report, HelpdeskUser currentUser,
		CustomFieldDefinition customFieldDef) {
		super(report, currentUser);
		this._customFieldDefId = customFieldDef.id();
		this._customFieldDef = customFieldDef;
	}

	public Number customFieldDefinitionId() {
		return this._customFieldDefId;
	}

	/**
	 * Throws when neither the definition nor its id is set. Returns null when the fetch finds no
	 * definition; name() then shows a placeholder and createCategoryItems throws.
	 */
	private CustomFieldDefinition _customFieldDefinition() {
		if (_customFieldDef == null) {
			if (_customFieldDefId == null) {
				throw new RuntimeException("INTERNAL ERROR: TicketCustomFieldCategory has no custom field definition id.");
			}
			NSDictionary<String, Number> fetchBindings = new NSDictionary<String, Number>(_customFieldDefId, "id");
			NSArray<CustomFieldDefinition> customFieldDefs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec(), "CustomFieldDefinition",
					"CustomFieldDefinitions",
					fetchBindings);
			if (customFieldDefs.count() > 0) {
				this._customFieldDef = customFieldDefs.objectAtIndex(0);
			}
		}
		return this._customFieldDef;
	}

	public String name() {
		CustomFieldDefinition customFieldDefinition = _customFieldDefinition();
		return (customFieldDefinition == null) ? "[Unrecognized custom field]" : customFieldDefinition.label();
	}

	/**
	 * Besides what super.equals checks, a category whose id is null is unequal to every object.
	 */
	public boolean equals(Object object) {
		boolean categoriesEqual = false;
		if (super.equals(object)) {
			//	at this point, we know the objects are the same class. they're almost the same
			//	category - the only thing that could make them not equal is if their field ids
			//	don't match.
			categoriesEqual = 	(customFieldDefinitionId() != null) &&
			customFieldDefinitionId().equals(
					((TicketCustomFieldCategory)object).customFieldDefinitionId());
		}
		return categoriesEqual;
	}

	public int categoryId() {
		return 111;
	}

	/**
	 * Zero tells the results builder to apply the item qualifiers in memory after fetching, not in
	 * the SQL.
	 */
	public int sqlFetchPriority() {
	  return 0;
	}

	/**
	 * Creates the category items for this category based on report info.
	 * @return The constructed category items.
	 */
	protected NSArray createCategoryItems() {
		Report rep = report();
		if (rep == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category " + this);
		}
		CustomFieldDefinition customFieldDefinition = _customFieldDefinition();
		if (customFieldDefinition == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create TicketCustomFieldCategory with null custom field definition id.");
		}
		rep.subscriber();
		// The current user must be a Tech; other user types and null are both rejected.
		Tech currentTech = (currentUser() instanceof Tech) ? (Tech)currentUser() : null;
		if (currentTech == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create TicketCustomFieldCategory (" +
					customFieldDefinition.label() + ") with null current user.");
		}
		// The display order picks the column. For example, a ticket field with display order 3
		// gives "customFieldHandler.custom3", and a client field gives
		// "clientReporter.customFieldHandler.custom3".
		Number customFieldNumber = customFieldDefinition.displayOrder();
    String typeKeySuffix = null;
    if (CustomField.TICKET_TYPE.equals(customFieldDefinition.type())) {
      typeKeySuffix = "customFieldHandler";
    } else if (CustomField.CLIENT_TYPE.equals(customFieldDefinition.type())) {
      typeKeySuffix = "clientReporter.customFieldHandler";
    } else if (CustomField.LOCATION_TYPE.equals(customFieldDefinition.type())) {
      typeKeySuffix = "location.customFieldHandler";
    } else {
    	throw new RuntimeException("INTERNAL ERROR: Unsupported custom field type for ticket report: " +
    			customFieldDefinition.type() + " (" + customFieldDefinition.label() + ")");
    }
		String colKeyPath = typeKeySuffix + "." + "custom" + customFieldNumber;
		// Only display styles that need options produce option items; other fields get just the
		// Unassigned item.
		NSArray options = (customFieldDefinition.displayStyleRequiresOptions()) ?
				customFieldDefinition.optionsArray() :
					new NSArray();

		NSMutableArray categoryItems = new NSMutableArray();
		String option;
		for (Enumeration optionsEnum = options.objectEnumerator(); optionsEnum.hasMoreElements(); ) {
			option = (String)optionsEnum.nextElement();
			// Null and empty options are skipped; empty values are covered by the Unassigned item
			// instead.
			if (MDSUtils.isEmptyOrNullString(option)) {
				continue;
			}
			EOQualifier itemQual;
			String checkboxKeyPath;
			// The four patterns match the option as the whole value, at the start before ";",
			// between "; " and ";", or at the end after "; ". For "Red", they match "Red", "Red;
			// Blue", "Blue; Red; Green" and "Blue; Red", but not "Redder; Blue".
			if (AnswerTypeSelector.CHECKBOX.equals(customFieldDefinition.displayStyle())) {
				// option values are passed as format arguments so quotes in them don't break parsing
				checkboxKeyPath = 
					"(" + colKeyPath + " = %@) or " +		// first item is special case
					"(" + colKeyPath + " like %@)" +
					" or (" + colKeyPath + " like %@) or " +
					"(" + colKeyPath + " like %@)";
				itemQual = EOQualifier.qualifierWithQualifierFormat(checkboxKeyPath,
						new NSArray(new Object[] { option, option + ";*", "*; " + option + ";*", "*; " + option }));
			} else {
				itemQual = EOQualifier.qualifierWithQualifierFormat(colKeyPath + " = %@", new NSArray(option));
			}
			// The option string serves as both value and label; the id joins the category id,
			// definition id and option, e.g. "111_7_Red".
			categoryItems.addObject(new CategoryItem(rep, this, option, option, itemQual, categoryId() + "_" + customFieldDefinition.id() + "_" + option));
		}
		// Unassigned matches a nil or empty column; its value is null and its id ends in "_-1".
		String unassignedFormatTemp = "(" + colKeyPath + " = nil) or (" + colKeyPath + " = '')";
		EOQualifier unassignedQual = EOQualifier.qualifierWithQualifierFormat(unassignedFormatTemp, null);
		categoryItems.addObject(new CategoryItem(rep, this, null, "Unassigned", unassignedQual, categoryId() + "_" + customFieldDefinition.id() + "_" + new Integer(-1)));
		return categoryItems;
	}
}
