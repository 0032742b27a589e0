/*
 * Alert record that turns its numeric level into a status icon path and a CSS class, treating a
 * null level as 0 and rejecting anything outside 0 to 3. Level, priority type and the to-many
 * conditions are kept through stored key-value access. Conditions can also be read sorted by
 * displayOrder in either direction, or as their first element.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

public class Alert extends MDSGenericRecord {

	public static final String LEVEL_0_ICON_PATH = "/helpdesk/status_green.gif";
	public static final String LEVEL_1_ICON_PATH = "/helpdesk/status_yellow.gif";
	public static final String LEVEL_2_ICON_PATH = "/helpdesk/status_orange.gif";
	public static final String LEVEL_3_ICON_PATH = "/helpdesk/status_red.gif";

	public static final String LEVEL_0_CSS_CLASS = "statusGreen";
	public static final String LEVEL_1_CSS_CLASS = "statusYellow";
	public static final String LEVEL_2_CSS_CLASS = "statusOrange";
	public static final String LEVEL_3_CSS_CLASS = "statusRed";

	public String iconPath() {

		String path = "";

		// A missing level is read as 0, so an alert with no level gets the level-0 icon instead of
		// failing.
		int level = (this.level() == null) ? 0 : this.level().intValue();

		switch (level) {
		case 0:
			path = LEVEL_0_ICON_PATH;
			break;
		case 1:
			path = LEVEL_1_ICON_PATH;
			break;
		case 2:
			path = LEVEL_2_ICON_PATH;
			break;
		case 3:
			path = LEVEL_3_ICON_PATH;
			break;
		default:
			// Any level outside 0 to 3, for example 4 or -1, throws here instead of returning the
			// empty default path.
			throw new IllegalStateException("Unrecognized alert level: " + this.level());
		}

		return path;
	}

	public String cssClass() {

		String cssClass = "";

		// Same null-as-0 rule and 0-to-3 range as iconPath, so both methods agree on which level
		// an alert has.
		int level = (this.level() == null) ? 0 : this.level().intValue();

		switch (level) {
		case 0:
			cssClass = LEVEL_0_CSS_CLASS;
			break;
		case 1:
			cssClass = LEVEL_1_CSS_CLASS;
			break;
		case 2:
			cssClass = LEVEL_2_CSS_CLASS;
			break;
		case 3:
			cssClass = LEVEL_3_CSS_CLASS;
			break;
		default:
			throw new IllegalStateException("Unrecognized alert level: " + this.level());
		}

		return cssClass;
	}

	/** The base of the alert's token CSS classes; the label adds Left, Middle and Right. */
	public String cssBase() {
		return cssClass();
	}

	public Condition aCondition() {
		// Precondition: conditions must be non-null and non-empty, since element 0 is taken
		// without a check.
		return (Condition) conditions().objectAtIndex(0);
	}

	public NSArray sortedConditions() {

		NSArray conditions = this.conditions();

		// A null conditions relationship is returned as null rather than sorted.
		if (conditions != null) {

			NSArray sortOrderings = new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending));

			// Returns a new array ordered by displayOrder ascending; the stored relationship keeps
			// its own order.
			conditions = EOSortOrdering.sortedArrayUsingKeyOrderArray(conditions, sortOrderings);
		}

		return conditions;
	}

	public NSArray reverseSortedConditions() {

		NSArray conditions = this.conditions();

		if (conditions != null) {

			NSArray sortOrderings = new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareDescending));

			conditions = EOSortOrdering.sortedArrayUsingKeyOrderArray(conditions, sortOrderings);
		}

		return conditions;
	}

	public Number level() {
		return (Number) storedValueForKey("level");
	}

	public void setLevel(Number value) {
		takeStoredValueForKey(value, "level");
	}

	public PriorityType priorityType() {
		return (PriorityType) storedValueForKey("priorityType");
	}

	public void setPriorityType(PriorityType value) {
		takeStoredValueForKey(value, "priorityType");
	}

	public NSArray conditions() {
		return (NSArray) storedValueForKey("conditions");
	}

	public void setConditions(NSArray value) {
		takeStoredValueForKey(value, "conditions");
	}

	public void addToConditions(EOEnterpriseObject object) {
		includeObjectIntoPropertyWithKey(object, "conditions");
	}

	public void removeFromConditions(EOEnterpriseObject object) {
		excludeObjectFromPropertyWithKey(object, "conditions");
	}

}
